/*
 * Drives the RobotOverlay plugin end to end. Each call is posted as a JSON message to the
 * androidBridge JavaScript interface of the WebView that MainActivity's bridge owns. The answer is
 * read back as the last JavaScript that WebView evaluated. The plugin answers on another thread,
 * so call waits through RobotOverlayServiceTest.await until that script carries the call's own
 * callbackId. Overlay permission is faked through ShadowSettings, and started or stopped services
 * are taken from the application's shadow one intent at a time.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/** Calls RobotOverlay the way the page's JavaScript does, through the bridge that MainActivity builds. */
@RunWith(RobolectricTestRunner.class)
public class RobotOverlayPluginTest {
    /**
     * Kept so a test can later drive the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private WebView webView;
    /**
     * Queues every service start and stop; each getNext call takes the oldest entry, so assertions
     * consume them in order.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Grows with every post, so each call in a test has a distinct id; JUnit makes a new instance
     * per test, so ids restart at 1.
     */
    private int callbackId;

    @Before
    public void launch() {
        // The fake WebView package must be in place before the activity and its bridge are built.
        MainActivityTest.installWebView();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = controller.get().getBridge().getWebView();
    }

    /** Posts the call as window.androidBridge.postMessage does. */
    private String post(String method, String options) {
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"RobotOverlay\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // Returned so the caller can pick out this call's answer among later scripts.
        return id;
    }

    /** Posts the call and returns the page's answer. */
    private String call(String method, String options) throws InterruptedException {
        String id = post(method, options);
        // Matching on this call's id keeps an earlier answer from being taken for this one. If
        // await times out it returns without failing, and the following assertion then fails.
        RobotOverlayServiceTest.await(() -> answer().contains("\"callbackId\":\"" + id + "\""));
        return answer();
    }

    private String answer() {
        // String.valueOf turns a missing script into the text null, so contains checks never
        // throw.
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void assertStopped() {
        assertEquals(RobotOverlayService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void checkPermissionAnswersTheOverlayPermission() throws Exception {
        // Before setCanDrawOverlays is called, the first answer must report granted false.
        assertTrue(call("checkPermission", "{}").contains("\"granted\":false"));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(call("checkPermission", "{}").contains("\"granted\":true"));
    }

    @Test
    public void requestPermissionOpensSettingsOnlyWhenNeeded() throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission already granted, the call resolves at once and no settings screen is
        // started.
        assertTrue(call("requestPermission", "{}").contains("\"granted\":true"));
        assertNull(activity.getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        // Snapshot of the last answer, used below to show that the pending call stays unanswered
        // while the settings screen is open.
        String before = answer();
        String id = post("requestPermission", "{}");
        // The plugin starts the settings screen for a result from its own thread, so the test
        // waits until that start is queued.
        RobotOverlayServiceTest.await(() -> activity.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        // The intent names this app's own package in the form package:<name>.
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), opened.intent.getDataString());
        assertEquals(before, answer());
        ShadowSettings.setCanDrawOverlays(true);
        // Even a cancelled result resolves the call with the permission read afresh, so this
        // answer must say granted true.
        activity.receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // Running the main looper delivers the activity result before the answer is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer(), answer().contains("\"callbackId\":\"" + id + "\"") && answer().contains("\"granted\":true"));

        // No screen to open: the call is rejected.
        ShadowSettings.setCanDrawOverlays(false);
        // With checkActivities on, starting an activity that nothing handles fails, so the
        // settings screen cannot open.
        app.checkActivities(true);
        String rejected = call("requestPermission", "{}");
        assertTrue(rejected, rejected.contains("Unable to open Android overlay permission settings"));
    }

    @Test
    public void updateStartsOrStopsTheService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        String payload = "{\"active\":true,\"name\":\"Rex\",\"image\":\"https://x.test/a.png\",\"videoUrl\":\"\",\"lines\":[\"one\",\"two\"]}";
        assertTrue(call("update", payload).contains("\"success\":true"));
        Intent started = app.getNextStartedService();
        assertEquals(RobotOverlayService.class.getName(), started.getComponent().getClassName());
        // The service intent carries the options as JSON in the snapshot extra. Both sides pass
        // through JSONObject, so only the content has to match, not the spacing.
        JSONObject snapshot = new JSONObject(started.getStringExtra("snapshot"));
        assertEquals(new JSONObject(payload).toString(), snapshot.toString());

        // An explicit active false and a payload with no active field both count as inactive; each
        // must succeed and stop the service.
        for (String inactive : new String[] {"{\"active\":false}", "{\"name\":\"Rex\"}"}) {
            assertTrue(call("update", inactive).contains("\"success\":true"));
            assertStopped();
        }

        // Without permission the update is rejected, still stops the service, and starts nothing.
        ShadowSettings.setCanDrawOverlays(false);
        String rejected = call("update", payload);
        assertTrue(rejected, rejected.contains("\"success\":false") && rejected.contains("Display over other apps permission is required"));
        assertStopped();
        assertNull(app.getNextStartedService());
    }

    @Test
    public void stopAndDestroyStopTheService() throws Exception {
        assertTrue(call("stop", "{}").contains("\"success\":true"));
        assertStopped();
        // Destroying the activity stops the service once more, after the explicit stop.
        controller.pause().stop().destroy();
        assertStopped();
    }
}
