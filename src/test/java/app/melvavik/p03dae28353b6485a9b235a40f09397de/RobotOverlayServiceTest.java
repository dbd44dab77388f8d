/*
 * Runs RobotOverlayService through Robolectric's service controller with the snapshot intent the
 * plugin sends. It then inspects what the service shows: the foreground notification, the overlay
 * windows added through the WindowManager, and their views. Windows are read from the shadow
 * window manager in the order they were added, so index 0 is the bubble and index 1 is the status
 * panel that a tap opens. Native graphics mode gives the views real sizes and bitmaps, and the app
 * package is instrumented. A local HTTPS server with a certificate generated here serves real
 * responses to the image download, and await lets that other thread finish.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Runs RobotOverlayService as Android does, with the intent that RobotOverlay.update sends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "app.melvavik.p03dae28353b6485a9b235a40f09397de")
public class RobotOverlayServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each start, so the helpers always act on the latest service.
     */
    private ServiceController<RobotOverlayService> controller;
    private RobotOverlayService service;

    @Before
    public void permitted() {
        // Every test starts with overlay permission; a test that needs it gone turns it off
        // itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Builds the intent that the plugin's update sends, with the JSON under the snapshot extra;
     * tests pass malformed JSON here on purpose.
     */
    private static Intent snapshot(String json) {
        return new Intent(RuntimeEnvironment.getApplication(), RobotOverlayService.class).putExtra("snapshot", json);
    }

    private void start(Intent intent) {
        // Calls create and then the first start command with start id 1, as a first start would.
        controller = Robolectric.buildService(RobotOverlayService.class, intent).create().startCommand(0, 1);
        service = controller.get();
    }

    private void send(String json) {
        // Later snapshots go to the same service with start id 2; idling the main looper then
        // applies any view updates the service posted.
        controller.withIntent(snapshot(json)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        // Views in the order they were added to the window manager; the list shrinks as windows
        // are removed.
        return ((ShadowWindowManagerImpl) shadowOf(service.getSystemService(WindowManager.class))).getViews();
    }

    private static void touch(View view, int action, float x, float y) {
        // The event goes straight to the view, with down time and event time both zero.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tap(View view) {
        // Down and up at one point never move the finger, so the touch counts as a tap rather than
        // a drag.
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every TextView under the view, in layout order. */
    private static List<TextView> texts(View view) {
        // Depth first, parent before children, so the first TextView found is the earliest in the
        // tree.
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private TextView text(String prefix) {
        // Searches only the panel window at index 1 and matches by prefix, so text that follows a
        // label still matches.
        for (TextView view : texts(windows().get(1))) if (view.getText().toString().startsWith(prefix)) return view;
        throw new AssertionError("no text " + prefix);
    }

    private int dp(int value) {
        // Converts dp to pixels at the service's density; for example, 30 dp at density 1.0 is 30
        // px, and at 2.0 it is 60 px.
        return Math.round(value * service.getResources().getDisplayMetrics().density);
    }

    @Test
    public void acceptedSnapshotShowsNotificationAndOneBubble() {
        start(snapshot("{\"active\":true,\"name\":\"Rex\"}"));
        // An accepted snapshot puts the service in the foreground under id 712, on a channel named
        // Floating robot.
        assertEquals(712, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Floating robot", app.getSystemService(NotificationManager.class)
            .getNotificationChannel(notification.getChannelId()).getName());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotEquals("", notification.extras.getString(Notification.EXTRA_TITLE, ""));
        assertNotEquals("", notification.extras.getString(Notification.EXTRA_TEXT, ""));
        assertEquals(MainActivity.class.getName(),
            shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The first action, Hide robot, is a service PendingIntent that sends the STOP action back
        // to the service.
        Notification.Action hide = notification.actions[0];
        assertEquals("Hide robot", hide.title);
        assertTrue(shadowOf(hide.actionIntent).isService());
        assertEquals("STOP", shadowOf(hide.actionIntent).getSavedIntent().getAction());
        View bubble = windows().get(0);
        assertEquals(1, windows().size());

        // A second accepted snapshot updates in place: one window remains, and it is the same
        // bubble view.
        send("{\"active\":true,\"name\":\"Max\"}");
        assertEquals(1, windows().size());
        assertSame(bubble, windows().get(0));
    }

    @Test
    public void endingStopsTheServiceWithNoWindowLeft() {
        // Each of these ends the service: STOP even with an active snapshot, active false,
        // unparsable JSON, a null intent, and an intent with no snapshot.
        Intent[] endings = {
            snapshot("{\"active\":true}").setAction("STOP"), snapshot("{\"active\":false}"), snapshot("{active"), null,
            new Intent(app, RobotOverlayService.class),
        };
        for (Intent ending : endings) {
            start(snapshot("{\"active\":true}"));
            // Called directly rather than through the controller, so the null intent reaches
            // onStartCommand unchanged.
            service.onStartCommand(ending, 0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());
            // After destroy, no overlay window may remain and the foreground state must be
            // cleared.
            controller.destroy();
            assertEquals(0, windows().size());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // Without permission, even an active first snapshot stops the service, and no window is
        // added.
        ShadowSettings.setCanDrawOverlays(false);
        start(snapshot("{\"active\":true}"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, windows().size());
    }

    @Test
    public void tappingTheBubbleTogglesTheStatusPanel() {
        start(snapshot("{\"active\":true,\"lines\":[\"one\",\"two\"]}"));
        View bubble = windows().get(0);
        // One tap adds the panel as a second window.
        tap(bubble);
        assertEquals(2, windows().size());
        assertNotEquals("", texts(windows().get(1)).get(0).getText().toString());
        text("●  ROBOT STARTED");
        // Each line ends with a newline, so the lines one and two show as one\ntwo\n.
        assertEquals("one\ntwo\n", text("one").getText().toString());

        // The open panel follows the new snapshot: its title becomes the name, and with no lines
        // the body waits for status.
        send("{\"active\":true,\"name\":\"Rex\"}");
        assertEquals("Rex", texts(windows().get(1)).get(0).getText().toString());
        text("Waiting for status");
        text("Open").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The × button closes the panel and leaves only the bubble.
        text("×").performClick();
        assertEquals(1, windows().size());

        // Two more taps open the panel and close it again.
        tap(bubble);
        tap(bubble);
        assertEquals(1, windows().size());
    }

    @Test
    public void draggingMovesWindowsAndKeepsThemOnScreen() {
        start(snapshot("{\"active\":true}"));
        View bubble = windows().get(0);
        // The same LayoutParams object that the service moves, so x and y reflect every step.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) bubble.getLayoutParams();
        int x = at.x, y = at.y;
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        // A 4 dp move is too small to start a drag and leaves the bubble in place.
        touch(bubble, MotionEvent.ACTION_MOVE, 100 + dp(4), 100);
        assertEquals(x, at.x);
        // Once dragging, the window follows the whole offset from the down point, so x grows by 30
        // dp and y by 20 dp.
        touch(bubble, MotionEvent.ACTION_MOVE, 100 + dp(30), 100 + dp(20));
        touch(bubble, MotionEvent.ACTION_UP, 100 + dp(30), 100 + dp(20));
        assertEquals(x + dp(30), at.x);
        assertEquals(y + dp(20), at.y);
        assertEquals(1, windows().size());

        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // A far drag is clamped to the screen. For example, on a 480 px wide screen with a 96 px
        // bubble, x stops at 384, and y keeps a further 32 dp clear of the bottom.
        touch(bubble, MotionEvent.ACTION_MOVE, 5000, 5000);
        int width = service.getResources().getDisplayMetrics().widthPixels;
        int height = service.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width - bubble.getWidth(), at.x);
        assertEquals(height - bubble.getHeight() - dp(32), at.y);
        touch(bubble, MotionEvent.ACTION_UP, 5000, 5000);

        tap(bubble);
        View panel = windows().get(1);
        WindowManager.LayoutParams panelAt = (WindowManager.LayoutParams) panel.getLayoutParams();
        int panelY = panelAt.y;
        // Dragging the panel's first TextView moves the panel window, so moving 40 dp up lowers y
        // by 40 dp.
        View media = texts(panel).get(0);
        touch(media, MotionEvent.ACTION_DOWN, 100, 300);
        touch(media, MotionEvent.ACTION_MOVE, 100, 300 - dp(40));
        assertEquals(panelY - dp(40), panelAt.y);

        // Shrinking the screen through a configuration change clamps both windows again to the new
        // size. The panel's y never goes below zero, even when the panel is taller than the room
        // left.
        RuntimeEnvironment.setQualifiers("w200dp-h300dp");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        width = service.getResources().getDisplayMetrics().widthPixels;
        height = service.getResources().getDisplayMetrics().heightPixels;
        assertEquals(width - bubble.getWidth(), at.x);
        assertEquals(height - bubble.getHeight() - dp(32), at.y);
        assertEquals(Math.max(0, height - panel.getHeight() - dp(32)), panelAt.y);
    }

    @Test
    public void httpsVideoPlaysMutedAndLoopingUntilAnError() {
        start(snapshot("{\"active\":true}"));
        tap(windows().get(0));
        // The panel's first child holds the portrait at index 0 and the video at index 1.
        ViewGroup media = (ViewGroup) ((ViewGroup) windows().get(1)).getChildAt(0);
        View portrait = media.getChildAt(0);
        VideoView video = (VideoView) media.getChildAt(1);
        send("{\"active\":true,\"videoUrl\":\"http://localhost/robot.mp4\"}");
        // A plain http video URL is ignored, so no URI is set.
        assertNull(shadowOf(video).getVideoURIString());

        send("{\"active\":true,\"videoUrl\":\"https://localhost/robot.mp4\"}");
        assertEquals("https://localhost/robot.mp4", shadowOf(video).getVideoURIString());
        // The https URL is set, but the video stays hidden until it is prepared.
        assertEquals(View.GONE, video.getVisibility());
        MediaPlayer player = new MediaPlayer();
        // Preparing swaps the portrait for the video, starts it, loops it, and mutes both
        // channels.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, portrait.getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

        // The error listener returns true, marking the error handled, and brings the portrait
        // back.
        assertTrue(shadowOf(video).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, portrait.getVisibility());
    }

    @Test
    public void silenceMakesThePanelStaleAndLostPermissionStopsTheService() {
        start(snapshot("{\"active\":true}"));
        tap(windows().get(0));
        // After 21 seconds with no new snapshot, the panel shows the last received status labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        text("●  LAST RECEIVED STATUS");
        text("Last received status");
        send("{\"active\":true}");
        // A fresh snapshot resets the panel, and 5 more seconds is not long enough for it to go
        // stale again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        text("●  ROBOT STARTED");
        assertFalse(shadowOf(service).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(false);
        // Losing permission is noticed within 5 seconds of looper time, and the service stops
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Waits for another thread (a download, Capacitor's plugin thread), running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 1000 rounds, at least ten seconds, and runs main-looper
        // tasks each round so results posted from other threads arrive. On timeout it returns
        // quietly and leaves the failure to the caller's assertion.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int shownWidth(ImageView view) {
        // Width of the bitmap the ImageView shows now; the drawable must be a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void httpsImageIsShownAndAnythingElseKeepsThePlaceholder() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1280 by 2 PNG, wide enough to show downsampling.
        Bitmap.createBitmap(1280, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Counts finished responses, so a test can wait until the service has fetched a URL.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port, which is read back below to form the origin.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(trustedContext()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /junk answers 200 with three bytes that are no image, /redirect answers 302 to the
            // PNG, /missing answers 404, and any other path gets the PNG.
            byte[] body = path.equals("/junk") ? new byte[] {1, 2, 3} : png.toByteArray();
            if (path.equals("/redirect")) exchange.getResponseHeaders().add("Location", "/robot.png");
            exchange.sendResponseHeaders(path.equals("/redirect") ? 302 : path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the response is written and closed.
            requests.incrementAndGet();
        });
        server.start();
        String origin = "https://localhost:" + server.getAddress().getPort();
        try {
            start(snapshot("{\"active\":true,\"image\":\"" + origin + "/robot.png\"}"));
            tap(windows().get(0));
            ImageView bubble = (ImageView) ((ViewGroup) windows().get(0)).getChildAt(0);
            ImageView portrait = (ImageView) ((ViewGroup) ((ViewGroup) windows().get(1)).getChildAt(0)).getChildAt(0);
            // Downsampled to half: the long side of 1280 px is twice 640.
            await(() -> shownWidth(bubble) == 640);
            assertEquals(640, shownWidth(bubble));
            assertEquals(640, shownWidth(portrait));
            // Width of the bundled placeholder, the expected fallback.
            int placeholder = ((BitmapDrawable) service.getDrawable(R.drawable.ic_overlay_robot)).getBitmap().getWidth();

            // A redirect, a 404, undecodable bytes and a plain http URL must each leave the
            // placeholder.
            for (String url : new String[] {"/redirect", "/missing", "/junk", "http://localhost/robot.png"}) {
                int before = requests.get();
                send("{\"active\":true,\"image\":\"" + (url.startsWith("/") ? origin + url : url) + "\"}");
                // The placeholder replaces the old image as soon as the snapshot arrives, before
                // any download ends.
                assertEquals(placeholder, shownWidth(bubble));
                // For served URLs, wait for the request. Then allow 200 ms for a late result to be
                // posted, so an image that would replace the placeholder is caught.
                if (url.startsWith("/")) await(() -> requests.get() > before);
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(url, placeholder, shownWidth(bubble));
                assertEquals(url, placeholder, shownWidth(portrait));
            }
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** A TLS context with a certificate for localhost made here, which the default trust store then accepts. */
    private static SSLContext trustedContext() throws Exception {
        // A new temporary file per call, deleted once loaded.
        File store = new File(System.getProperty("java.io.tmpdir"), "robot-overlay-test-" + System.nanoTime() + ".p12");
        // The running JDK's keytool makes a self-signed RSA key for localhost, valid for two days;
        // waitFor blocks until the store is written.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "localhost",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", "password").start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) {
            keys.load(input, "password".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so the self-signed certificate is trusted.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Set as the process-wide default, so HttpsURLConnection connections in this JVM use this
        // context and accept the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }
}
