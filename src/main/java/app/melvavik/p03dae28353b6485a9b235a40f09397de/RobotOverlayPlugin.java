/*
 * Provides a JavaScript plugin named "RobotOverlay" that checks and requests the
 * display-over-other-apps permission and starts or stops the overlay service. Permission calls
 * resolve with a "granted" flag that is always read fresh from Settings. The update call passes
 * its whole payload to the service as a JSON string. The service is also stopped when the plugin
 * is destroyed.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RobotOverlay")
public class RobotOverlayPlugin extends Plugin {
    private void permissionResult(PluginCall call) {
        JSObject result = new JSObject();
        result.put("granted", Settings.canDrawOverlays(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void checkPermission(PluginCall call) { permissionResult(call); }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // If the permission is already granted, the call resolves at once and no settings screen
        // opens.
        if (Settings.canDrawOverlays(getContext())) { permissionResult(call); return; }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
            // The call resumes in permissionReturned, which ignores the activity result and checks
            // the permission again.
            startActivityForResult(call, intent, "permissionReturned");
        } catch (Exception exc) {
            call.reject("Unable to open Android overlay permission settings");
        }
    }

    @ActivityCallback
    private void permissionReturned(PluginCall call, ActivityResult ignored) { if (call != null) permissionResult(call); }

    @PluginMethod
    public void update(PluginCall call) {
        // A missing or false "active" value counts as a stop request, so {active:false} stops the
        // service and resolves.
        if (!Boolean.TRUE.equals(call.getBoolean("active", false))) { stop(call); return; }
        if (!Settings.canDrawOverlays(getContext())) {
            // A service that is still running is stopped before the call is rejected.
            getContext().stopService(new Intent(getContext(), RobotOverlayService.class));
            call.reject("Display over other apps permission is required");
            return;
        }
        try {
            Intent intent = new Intent(getContext(), RobotOverlayService.class);
            // This is the full call data, including the "active" flag, as JSON.
            intent.putExtra("snapshot", call.getData().toString());
            // ContextCompat picks startForegroundService on API 26 and later, and startService on
            // older versions.
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve();
        } catch (Exception exc) {
            call.reject("Android could not start the floating robot; reopen AlgoHost and try again");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), RobotOverlayService.class));
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        getContext().stopService(new Intent(getContext(), RobotOverlayService.class));
    }
}
