/*
 * Shows a draggable floating robot bubble over other apps and, when tapped, a status panel, both
 * driven by JSON snapshots that arrive in start intents. onStartCommand parses each snapshot,
 * keeps the service in the foreground, creates the bubble once and calls refresh. refresh swaps
 * the artwork when the image URL changes and re-renders the panel if it is open. Images download
 * on one background thread and are posted back to the main-thread handler, which drops results
 * whose URL no longer matches imageUrl. A monitor runnable repeats every five seconds and
 * closePanel and onDestroy null the view fields, so other code checks them before use.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RobotOverlayService extends Service {
    private static final String CHANNEL = "algohost_robot_overlay";

    /**
     * Bound to the main looper so that results from the image thread and the repeating monitor
     * touch views only on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs downloads one at a time in the order they were queued; onDestroy shuts
     * it down with shutdownNow.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();

    private WindowManager windows;
    private FrameLayout bubble;
    private ImageView bubbleArtwork;
    private LinearLayout panel;
    private ImageView portrait;
    private VideoView video;
    private TextView title, status, terminal, freshness;
    private WindowManager.LayoutParams bubbleParams, panelParams;
    /**
     * Starts empty so that optString calls made before the first snapshot return their defaults
     * instead of failing.
     */
    private JSONObject snapshot = new JSONObject();
    /**
     * Both start as empty strings, so a snapshot without an image or video key (optString gives
     * "") matches them and triggers no load.
     */
    private String imageUrl = "", videoUrl = "";
    private Bitmap bitmap;
    /**
     * Time of the last accepted snapshot in epoch milliseconds; the monitor compares it against a
     * 15-second window.
     */
    private long lastUpdate;
    /**
     * Set in onDestroy so that an image result already queued on the handler is discarded instead
     * of touching removed views.
     */
    private boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        windows = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The monitor begins before any snapshot arrives; until the panel exists, freshness and
        // status are null and it only checks the overlay permission.
        handler.post(monitor);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, the STOP action sent by the notification's hide button, or a lost overlay
        // permission each end the service before any parsing.
        if (intent == null || "STOP".equals(intent.getAction()) || !Settings.canDrawOverlays(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // A missing extra or malformed JSON throws here, and the catch below stops the service
            // rather than leaving a half-built overlay.
            snapshot = new JSONObject(intent.getStringExtra("snapshot"));
            // A snapshot that omits "active" or sets it false counts as inactive and ends the
            // overlay.
            if (!snapshot.optBoolean("active")) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Resets the staleness clock, so the next monitor pass shows the fresh labels again.
            lastUpdate = System.currentTimeMillis();
            // Runs on every snapshot; calling startForeground again with the same id replaces the
            // existing notification instead of adding one.
            startNotification();
            // The bubble is built only on the first valid snapshot; later snapshots just update
            // the existing views through refresh.
            if (bubble == null) createBubble();
            refresh();
        } catch (Exception ignored) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Creates the low-importance channel on Android O and later, then builds an ongoing
     * notification whose tap opens MainActivity and whose action sends STOP back to
     * onStartCommand.
     */
    private void startNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL,
                "Floating robot",
                NotificationManager.IMPORTANCE_LOW
            ));
        }

        Intent open = new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct; FLAG_IMMUTABLE is
        // needed on newer Android versions.
        PendingIntent openAction = PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent stop = new Intent(this, RobotOverlayService.class).setAction("STOP");
        PendingIntent stopAction = PendingIntent.getService(
            this,
            1,
            stop,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this);

        Notification notification = builder
            .setSmallIcon(R.drawable.ic_overlay_robot)
            .setContentTitle("AlgoHost floating robot")
            .setContentText("Tap to open AlgoHost · floating display enabled")
            .setContentIntent(openAction)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(null, "Hide robot", stopAction).build())
            .build();

        // A foreground service must show a notification, which is also what lets the overlay
        // outlive the app's activity.
        startForeground(712, notification);
    }

    /**
     * Converts density-independent pixels to physical pixels, rounding to the nearest pixel; at
     * density 2.75, 64 dp becomes 176 px.
     */
    private int dp(int valueDp) {
        return Math.round(valueDp * getResources().getDisplayMetrics().density);
    }

    private int color(int id) {
        return getResources().getColor(id, getTheme());
    }

    /**
     * A circular surface gets an oval shape with a 3 dp stroke; otherwise a rounded rectangle with
     * a 2 dp stroke and 22 dp corners.
     */
    private GradientDrawable surface(boolean circular) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color(R.color.overlay_surface));
        shape.setStroke(dp(circular ? 3 : 2), color(R.color.overlay_primary));
        if (circular) {
            shape.setShape(GradientDrawable.OVAL);
        } else {
            shape.setCornerRadius(dp(22));
        }
        return shape;
    }

    /**
     * FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the apps
     * below and keeps keyboard focus elsewhere. TOP|LEFT gravity makes x and y offsets from the
     * top-left corner, which the drag and clamp maths rely on.
     */
    private WindowManager.LayoutParams params(int width, int height) {
        WindowManager.LayoutParams value = new WindowManager.LayoutParams(
            width,
            height,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        );
        value.gravity = Gravity.TOP | Gravity.LEFT;
        return value;
    }

    private void createBubble() {
        bubble = new FrameLayout(this);
        bubble.setContentDescription("AlgoHost robot. Tap to open status.");

        bubbleArtwork = new ImageView(this);
        bubbleArtwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bubbleArtwork.setBackground(surface(true));
        bubbleArtwork.setClipToOutline(true);
        bubbleArtwork.setPadding(dp(3), dp(3), dp(3), dp(3));
        bubbleArtwork.setImageResource(R.drawable.ic_overlay_robot);
        // The 64 dp artwork sits inside a 68 dp window, leaving room for the stroke and elevation
        // shadow.
        bubble.addView(bubbleArtwork, new FrameLayout.LayoutParams(dp(64), dp(64)));

        View activeDot = new View(this);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color(R.color.overlay_active));
        dot.setStroke(dp(2), color(R.color.overlay_surface));
        activeDot.setBackground(dot);
        // The active dot is pinned to the bottom-right corner, overlapping the artwork's edge.
        bubble.addView(
            activeDot,
            new FrameLayout.LayoutParams(
                dp(14),
                dp(14),
                Gravity.BOTTOM | Gravity.RIGHT
            )
        );
        bubble.setElevation(dp(8));

        // Initial position is 24 dp from the left and 160 dp from the top; drags change these same
        // params in place.
        bubbleParams = params(dp(68), dp(68));
        bubbleParams.x = dp(24);
        bubbleParams.y = dp(160);

        // A tap without movement toggles the panel, using panel == null as the open/closed state;
        // a drag only moves the bubble.
        attachDrag(bubble, bubble, bubbleParams, () -> {
            if (panel == null) openPanel(); else closePanel();
        });
        windows.addView(bubble, bubbleParams);
    }

    private TextView text(String value, int size, int colorId) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color(colorId));
        view.setPadding(0, dp(5), 0, dp(5));
        return view;
    }

    private void openPanel() {
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(2), dp(2), dp(2), dp(2));
        panel.setBackground(surface(false));
        panel.setElevation(dp(12));
        panel.setClipToOutline(true);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of 360 dp and the screen width less 24 dp; on a 1080 px screen at
        // density 3 that is min(1080, 1008) = 1008 px.
        panelParams = params(Math.min(dp(360), screenWidth - dp(24)), WindowManager.LayoutParams.WRAP_CONTENT);
        panelParams.x = dp(12);
        // Opens 72 dp below the bubble's current top but never above 24 dp from the screen top;
        // the post-layout clamp later pulls it back on screen if it overflows the bottom.
        panelParams.y = Math.max(dp(24), bubbleParams.y + dp(72));

        FrameLayout media = new FrameLayout(this);
        portrait = new ImageView(this);
        portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);
        portrait.setImageResource(R.drawable.ic_overlay_robot);
        // Reuses an image already downloaded while the panel was closed; otherwise the placeholder
        // stays until loadImage posts one.
        if (bitmap != null) portrait.setImageBitmap(bitmap);
        media.addView(portrait, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        video = new VideoView(this);
        video.setVisibility(View.GONE);
        media.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A gradient from a clear colour to the surface colour, above the media, keeps the caption
        // readable over bright artwork or video.
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{color(R.color.overlay_scrim_clear), color(R.color.overlay_surface)}
        ));
        media.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout caption = new LinearLayout(this);
        caption.setOrientation(LinearLayout.VERTICAL);
        caption.setPadding(dp(18), dp(8), dp(18), dp(12));

        title = text(snapshot.optString("name", "AlgoHost Robot"), 26, R.color.overlay_foreground);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        caption.addView(title);

        status = text("●  ROBOT STARTED", 12, R.color.overlay_active);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        caption.addView(status);

        media.addView(
            caption,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        );

        // These three views drag the panel with no tap action; because attachDrag consumes every
        // touch on a handle, the views stacked beneath are not touched through them.
        attachDrag(shade, panel, panelParams, () -> {});
        attachDrag(caption, panel, panelParams, () -> {});
        attachDrag(title, panel, panelParams, () -> {});

        TextView close = text("×", 28, R.color.overlay_foreground);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Close robot panel");
        close.setBackground(surface(true));
        close.setOnClickListener(v -> closePanel());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
            dp(40),
            dp(40),
            Gravity.TOP | Gravity.RIGHT
        );
        closeParams.setMargins(0, dp(12), dp(12), 0);
        media.addView(close, closeParams);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Media height is clamped between 120 dp and 300 dp, shrinking on short screens; at 2400
        // px tall and density 3, 2400-840 = 1560, capped to 900 px.
        panel.addView(
            media,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.min(dp(300), Math.max(dp(120), screenHeight - dp(280)))
            )
        );

        LinearLayout console = new LinearLayout(this);
        console.setOrientation(LinearLayout.VERTICAL);
        console.setPadding(dp(16), dp(8), dp(16), dp(12));
        console.setBackgroundColor(color(R.color.overlay_terminal));
        panel.addView(console);

        freshness = text("Latest AlgoHost status", 11, R.color.overlay_muted);
        console.addView(freshness);

        terminal = text("", 12, R.color.overlay_foreground);
        terminal.setTypeface(Typeface.MONOSPACE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(terminal);
        console.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(110)));

        TextView open = text("Open AlgoHost  ↗", 14, R.color.overlay_on_primary);
        open.setGravity(Gravity.CENTER);
        open.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        GradientDrawable button = new GradientDrawable();
        button.setColor(color(R.color.overlay_primary));
        button.setCornerRadius(dp(18));
        open.setBackground(button);
        open.setContentDescription("Open AlgoHost app");
        open.setOnClickListener(v -> startActivity(
            new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
            )
        ));
        console.addView(open, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));

        // The clamp is posted so it runs after layout, when getWidth and getHeight are known; the
        // null check covers a panel closed before that.
        windows.addView(panel, panelParams);
        panel.post(() -> {
            if (panel != null) clamp(panel, panelParams);
        });
        // Fills the title, console lines and video from the current snapshot straight away rather
        // than waiting for the next start intent.
        refreshPanel();
    }

    private void refresh() {
        String next = snapshot.optString("image");
        if (!next.equals(imageUrl)) {
            imageUrl = next;
            // Clears the cached bitmap and shows the placeholder at once so the old image never
            // lingers; if the new URL is empty or rejected, the placeholder stays.
            bitmap = null;
            bubbleArtwork.setImageResource(R.drawable.ic_overlay_robot);
            if (portrait != null) portrait.setImageResource(R.drawable.ic_overlay_robot);
            loadImage(next);
        }
        refreshPanel();
    }

    private final Runnable monitor = new Runnable() {
        @Override
        public void run() {
            if (!Settings.canDrawOverlays(RobotOverlayService.this)) {
                stopSelf();
                return;
            }
            // Stale means more than 15,000 ms since the last snapshot; a snapshot received 20
            // seconds ago switches both labels to the "last received" wording.
            boolean stale = System.currentTimeMillis() - lastUpdate > 15000;
            if (freshness != null) {
                freshness.setText(
                    stale
                        ? "Last received status · open AlgoHost to refresh"
                        : "Latest AlgoHost status"
                );
            }
            if (status != null) {
                status.setText(stale ? "●  LAST RECEIVED STATUS" : "●  ROBOT STARTED");
            }
            // Reschedules itself every 5 seconds; the loop ends only through the permission check
            // above or when onDestroy clears the handler.
            handler.postDelayed(this, 5000);
        }
    };

    private void refreshPanel() {
        if (panel == null) return;
        title.setText(snapshot.optString("name", "AlgoHost Robot"));
        // Each entry becomes one line ending in a newline; a missing or empty array leaves the
        // builder empty and shows the waiting message.
        JSONArray lines = snapshot.optJSONArray("lines");
        StringBuilder content = new StringBuilder();
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                content.append(lines.optString(i)).append("\n");
            }
        }
        terminal.setText(
            content.length() == 0
                ? "Waiting for status from AlgoHost"
                : content.toString()
        );

        String next = snapshot.optString("videoUrl");
        // Playback restarts only when the URL changes; closePanel resets videoUrl to "" so that
        // reopening the panel reloads the same URL into the new VideoView.
        if (!next.equals(videoUrl)) {
            video.stopPlayback();
            videoUrl = next;
            video.setVisibility(View.GONE);
            portrait.setVisibility(View.VISIBLE);
            // Whatever the URL, the portrait is shown first; a URL rejected by safeMedia,
            // including "", never reaches the VideoView.
            if (safeMedia(next)) {
                video.setVideoURI(Uri.parse(next));
                video.setOnPreparedListener(player -> {
                    // Playback is muted and looped, and the portrait is hidden only once the video
                    // is prepared, so nothing blank appears while it buffers.
                    player.setVolume(0f, 0f);
                    player.setLooping(true);
                    video.setVisibility(View.VISIBLE);
                    portrait.setVisibility(View.GONE);
                    video.start();
                });
                // Returning true marks the error as handled, which suppresses VideoView's default
                // error dialog and falls back to the portrait.
                video.setOnErrorListener((player, what, extra) -> {
                    video.setVisibility(View.GONE);
                    portrait.setVisibility(View.VISIBLE);
                    return true;
                });
            }
        }
    }

    /**
     * Accepts only https URIs with a host and no user-info part; parse errors return false, and ""
     * parses with a null scheme so it is rejected.
     */
    private boolean safeMedia(String value) {
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void loadImage(String url) {
        if (!safeMedia(url)) return;
        // Runs on the single worker thread; this thread never touches views, and the result is
        // handed back through the handler.
        images.execute(() -> {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check below and
                // the download is abandoned.
                connection.setInstanceFollowRedirects(false);
                // An unknown length (-1) passes this early check, so the streaming loop enforces
                // the same 8,388,608-byte cap.
                if (
                    connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > 8_388_608
                ) return;
                try (
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()
                ) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Aborts as soon as the next chunk would push the total past the cap,
                        // leaving the placeholder shown.
                        if (output.size() + read > 8_388_608) return;
                        output.write(buffer, 0, read);
                    }
                    byte[] data = output.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads dimensions; the sample size then divides by 640
                    // with integer division, so 2000x1500 gives 3 and anything under 1280 px stays
                    // at 1.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = Math.max(
                        1,
                        Math.max(options.outWidth, options.outHeight) / 640
                    );
                    options.inJustDecodeBounds = false;
                    Bitmap result = BitmapFactory.decodeByteArray(
                        data,
                        0,
                        data.length,
                        options
                    );
                    handler.post(() -> {
                        // Drops the result if the service ended, a newer image URL replaced this
                        // one meanwhile, or the data could not be decoded as a bitmap.
                        if (destroyed || !url.equals(imageUrl) || result == null) return;
                        bitmap = result;
                        if (bubbleArtwork != null) bubbleArtwork.setImageBitmap(result);
                        if (portrait != null) portrait.setImageBitmap(result);
                    });
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on every path, including early returns and swallowed exceptions, so the
                // connection is always released.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Makes handle move the target window by editing layout in place; tap runs on a release that
     * never passed the movement threshold.
     */
    private void attachDrag(View handle, View target, WindowManager.LayoutParams layout, Runnable tap) {
        handle.setOnTouchListener(new View.OnTouchListener() {
            float startX, startY;
            int x, y;
            boolean moved;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Records the raw screen position and the window's origin so that moves are
                // applied as offsets from where the gesture began.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getRawX();
                    startY = event.getRawY();
                    x = layout.x;
                    y = layout.y;
                    moved = false;
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = event.getRawX() - startX;
                    float dy = event.getRawY() - startY;
                    // Movement counts once either axis exceeds 5 dp; the flag stays set for the
                    // rest of the gesture, so returning near the start still does not count as a
                    // tap.
                    moved |= Math.abs(dx) > dp(5) || Math.abs(dy) > dp(5);
                    if (moved) {
                        // Keeps the window fully on screen horizontally, and vertically with an
                        // extra 32 dp bottom margin; when the window is larger than the screen,
                        // max with 0 pins it to the edge.
                        layout.x = Math.max(0, Math.min(
                            x + (int) dx,
                            getResources().getDisplayMetrics().widthPixels - target.getWidth()
                        ));
                        layout.y = Math.max(0, Math.min(
                            y + (int) dy,
                            getResources().getDisplayMetrics().heightPixels
                                - target.getHeight()
                                - dp(32)
                        ));
                        // If the window is gone or the update is refused, the whole service stops
                        // rather than staying in an inconsistent state.
                        try {
                            windows.updateViewLayout(target, layout);
                        } catch (Exception ignored) {
                            stopSelf();
                        }
                    }
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!moved) tap.run();
                    return true;
                }
                // Every other action, such as cancel, is consumed too, so the handle never passes
                // touches on to views beneath it.
                return true;
            }
        });
    }

    /**
     * Applies the same bounds as dragging to the current position; used after layout and after
     * configuration changes such as rotation.
     */
    private void clamp(View target, WindowManager.LayoutParams layout) {
        layout.x = Math.max(
            0,
            Math.min(
                layout.x,
                getResources().getDisplayMetrics().widthPixels - target.getWidth()
            )
        );
        layout.y = Math.max(
            0,
            Math.min(
                layout.y,
                getResources().getDisplayMetrics().heightPixels
                    - target.getHeight()
                    - dp(32)
            )
        );
        try {
            windows.updateViewLayout(target, layout);
        } catch (Exception ignored) {
            stopSelf();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Display metrics change with rotation, so both windows are clamped again to stay
        // reachable.
        if (bubble != null) clamp(bubble, bubbleParams);
        if (panel != null) clamp(panel, panelParams);
    }

    /**
     * Stops the video and drops references to panel views, so the monitor, refreshPanel and image
     * callbacks skip them through their null checks.
     */
    private void closePanel() {
        if (video != null) video.stopPlayback();
        videoUrl = "";
        if (panel != null) try { windows.removeView(panel); } catch (Exception ignored) {}
        panel = null;
        video = null;
        portrait = null;
        freshness = null;
        status = null;
    }

    @Override
    public void onDestroy() {
        // Set first so that any image result already posted sees it and returns before touching
        // views.
        destroyed = true;
        // Cancels the monitor loop and every pending post on this handler.
        handler.removeCallbacksAndMessages(null);
        images.shutdownNow();
        closePanel();
        if (bubble != null) try { windows.removeView(bubble); } catch (Exception ignored) {}
        bubble = null;
        bubbleArtwork = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
