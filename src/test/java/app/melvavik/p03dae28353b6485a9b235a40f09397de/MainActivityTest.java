/*
 * Checks with Robolectric that a freshly started MainActivity registers the RobotOverlay plugin on
 * its Capacitor bridge and loads the local /android page. It also checks that an activity restored
 * from a saved Bundle does not load that page. RobotOverlayPluginTest shares installWebView with
 * this class.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Installs a WebView, as a phone has, before Capacitor's bridge asks for its version. */
    @Before
    public void webViewInstalled() {
        installWebView();
    }

    /**
     * Static so RobotOverlayPluginTest can set up the same fake WebView package before it builds
     * the activity.
     */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        // This must happen before buildActivity, because the bridge is created during the
        // activity's setup and reads this package.
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Test
    public void freshStartRegistersPluginAndLoadsServerAndroidPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getBridge().getPlugin("RobotOverlay"));
        WebView webView = activity.getBridge().getWebView();
        assertEquals("http://localhost:8080/android", shadowOf(webView).getLastLoadedUrl());

        // A restored activity keeps the bridge's own page instead.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // A non-null saved Bundle marks a restored start, so the last loaded URL must not end in
        // /android.
        assertFalse(shadowOf(restored.getBridge().getWebView()).getLastLoadedUrl().endsWith("/android"));
    }
}
