#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AARs that Maven copied to target/aar
# onto the class path, then compiles one resource table with Debian's aapt for the app, Capacitor
# ($1, its src/main) and every AAR: target/app.ap_ for Robolectric, and the libraries' R classes.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar-x $t/lstar $t/manifest $t/generated-sources/r
mkdir -p $t/manifest $t/classes $t/aar-x $t/lstar/res/values $t/generated-sources/r
res=(-S src/main/res -S "$cap/res")
pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 doesn't know aapt2's short form <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# androidx.core uses android:lStar (API 31), which the API-29 framework-res lacks: a tiny framework
# package that declares it at its platform id.
cat > $t/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > $t/lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
# aapt v1 knows no specialUse (API 34) either: its copy of the manifest leaves the type out, and
# Robolectric reads the source manifest itself.
sed -E 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/manifest/AndroidManifest.xml
log=$t/aapt.log
if ! { aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk \
     && aapt package -f -m --auto-add-overlay --max-res-version 29 \
       -M $t/manifest/AndroidManifest.xml "${res[@]}" \
       -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
       -A src/main/assets -A "$cap/assets" -F $t/app.ap_ -J $t/generated-sources/r \
       --custom-package com.getcapacitor.android \
       --extra-packages "$(IFS=:; echo "${pkgs[*]}")"; } >$log 2>&1; then
  cat $log
  exit 1
fi
