/*
 * Keeps a started Android service in the foreground so it can track the device's location and
 * show, in a round overlay bubble, which zone the device is in. onCreate and onStartCommand both
 * follow the same order: promote to foreground, add the bubble, then register location providers.
 * Each fix goes through ZoneChecker.zoneAt. When the zone changes, the bubble and notification are
 * refreshed, and the phone vibrates on every change except the first. The zone field is shared
 * state read by the bubble, notification and touch code. Every step catches its own failures, and
 * failCleanly stops the service when foreground promotion fails.
 */
package com.norlelix.uktaxizonemap;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Everything background-runs here:
 *  - a foreground notification (so the app stays alive),
 *  - a GPS listener that re-checks the zone on every move,
 *  - a vibration alert whenever the zone changes,
 *  - a draggable round floating bubble showing the CURRENT zone (updates live).
 *
 * EVERY step is wrapped defensively: the bubble/location/vibration are best-effort and
 * must never throw out of the service, especially when the floating-icon
 * (display over other apps) permission isn't granted.
 *
 * Tap the bubble to open the app. Long-press the bubble to stop the service + remove it.
 * The service restarts itself (START_STICKY) if the system kills it.
 */
public class ZoneService extends Service implements LocationListener {

    private static final String TAG = "UKZoneMap";
    /**
     * Sent by the notification's Stop action; onStartCommand checks for it before anything else,
     * so a stop request never re-promotes the service.
     */
    public static final String ACTION_STOP = "com.norlelix.uktaxizonemap.STOP";
    /**
     * One id is used for startForeground and for nm.notify, so each later notify replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIF_ID = 42;

    // True while this service is running.
    public static volatile boolean RUNNING = false;

    /**
     * Created first in onCreate; onLocationChanged returns early while it is null, and it supplies
     * the zone number plus the label, short label, colour and text shade for a zone.
     */
    private ZoneChecker checker;
    private LocationManager lm;
    private WindowManager wm;
    private TextView bubble;
    /**
     * The touch listener rewrites x and y of these params while dragging and passes them back to
     * updateViewLayout, so the same instance must stay attached to the added view.
     */
    private WindowManager.LayoutParams bubbleParams;

    // Track CURRENT zone only (no timers). -1 = no zone known yet.
    private int zone = -1;

    /**
     * Guards showBubble against adding the view twice, and lets updateBubble and onDestroy act
     * only on a view that really was added.
     */
    private boolean bubbleShown = false;   // was the overlay actually added to the window manager?
    private boolean foregroundOk = false;  // did startForeground() succeed?
    private boolean bubbleToastShown = false; // only warn once about the overlay permission
    /**
     * Set only after at least one provider is registered, so a failed or partial start can be
     * retried by onStartCommand or onProviderEnabled.
     */
    private boolean locationStarted = false;  // all location work has been set up

    // drag-vs-tap detection for the bubble
    private float downX, downY;
    /**
     * Wall-clock time of ACTION_DOWN, used on ACTION_UP to tell a long press (700 ms or more) from
     * a tap.
     */
    private long downTime;
    private int startX, startY;
    /**
     * Becomes true once a drag passes 8 dp on either axis; while true, ACTION_UP neither opens the
     * app nor stops the service.
     */
    private boolean moved;

    /**
     * Binding is not supported; the service only runs after being started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            checker = new ZoneChecker(this);
            // The "zone" channel must exist before any notification is posted on API 26 and up, so
            // it is created before goForeground.
            createChannel();
            RUNNING = true;
            // Foreground FIRST, synchronously: bubble/GPS never block the promotion.
            if (!goForeground("Waiting for GPS…")) { failCleanly("startForeground failed in onCreate"); return; }
            // The bubble and location start only after foreground status is held; a missing
            // overlay or location permission leaves the service running with just the
            // notification.
            showBubble();
            startLocation();
        } catch (Throwable t) {
            Log.e(TAG, "ZoneService onCreate failed", t);
            failCleanly("onCreate: " + t);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A stop intent turns off the bubbleOn preference and ends the service with
            // START_NOT_STICKY, so the system does not restart it.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                RUNNING = false;
                clearBubbleOn();
                stopSelf();
                return START_NOT_STICKY;
            }
            RUNNING = true;
            // Promote to foreground on EVERY start (START_STICKY redelivers a null intent after a
            // system restart) — foregroundOk reflects whether we could.
            String text = (zone == -1) ? "Waiting for GPS…"
                                       : "You are in " + checker.label(zone);
            if (!goForeground(text)) { failCleanly("startForeground failed in onStartCommand"); return START_NOT_STICKY; }
            // Both calls do nothing when already done (bubbleShown, locationStarted), so repeat
            // starts only retry whichever part failed before.
            showBubble();
            startLocation();
        } catch (Throwable t) {
            Log.e(TAG, "ZoneService onStartCommand failed", t);
            failCleanly("onStartCommand: " + t);
            return START_NOT_STICKY;
        }
        // START_STICKY: if the system kills the service, it restarts it automatically.
        return START_STICKY;
    }

    /** Last-ditch cleanup so we never take the whole app down with us. */
    private void failCleanly(String reason) {
        // Clears RUNNING and the bubbleOn preference before stopSelf, so both read as off even if
        // stopSelf itself throws.
        Log.e(TAG, "ZoneService stopping cleanly: " + reason);
        RUNNING = false;
        foregroundOk = false;
        clearBubbleOn();
        toast("Floating icon could not start. Open the app and tap Turn ON, and allow Location and 'Display over other apps'.");
        try { stopSelf(); } catch (Throwable ignored) {}
    }

    /** Promote to foreground. Returns true if we now hold foreground status, false otherwise. */
    private boolean goForeground(String text) {
        // A null notification means even the minimal fallback could not be built, and the service
        // cannot be promoted.
        Notification n = buildNotification(text);
        if (n == null) return false;
        try {
            // The location service type is passed only on API 29 and up, where the three-argument
            // startForeground exists; if that call throws, the untyped call below is tried once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
            foregroundOk = true;
            return true;
        } catch (Throwable t) {
            // Try again without a type as a fallback.
            Log.e(TAG, "startForeground(type=location) failed", t);
            try {
                startForeground(NOTIF_ID, n);
                foregroundOk = true;
                return true;
            } catch (Throwable t2) {
                Log.e(TAG, "startForeground(no type) failed", t2);
                foregroundOk = false;
                return false;
            }
        }
    }

    private void clearBubbleOn() {
        try {
            // Writes to the "zone" shared preferences, and apply() saves it asynchronously so the
            // call returns at once.
            getSharedPreferences("zone", MODE_PRIVATE).edit().putBoolean("bubbleOn", false).apply();
        } catch (Throwable ignored) {}
    }

    private void createChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW posts the notification without sound, which fits a notification
                // that is rebuilt on every zone change.
                NotificationChannel ch = new NotificationChannel(
                        "zone", "Zone icon", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Shows which zone you are in");
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) nm.createNotificationChannel(ch);
            }
        } catch (Throwable t) { Log.e(TAG, "createChannel failed", t); }
    }

    private Notification buildNotification(String text) {
        try {
            // SINGLE_TOP reuses a MainActivity already at the top instead of stacking another
            // copy, and NEW_TASK is needed to start an activity from a service context.
            Intent open = new Intent(this, MainActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent piOpen = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent stop = new Intent(this, ZoneService.class);
            stop.setAction(ACTION_STOP);
            // Request codes 0 and 1 keep the open and stop PendingIntents distinct, so
            // FLAG_UPDATE_CURRENT on one never overwrites the other.
            PendingIntent piStop = PendingIntent.getService(this, 1, stop,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(this, "zone") : new Notification.Builder(this);
            return b.setContentTitle("UK Taxi Zone Map is running")
                    .setContentText(text)
                    .setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentIntent(piOpen)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", piStop)
                    .build();
        } catch (Throwable t) {
            Log.e(TAG, "buildNotification failed", t);
            // Minimal fallback notification so we can still try to stay in the foreground.
            try {
                // The fallback drops the tap intent and the Stop action, keeping only what
                // startForeground needs: channel, title, text and a small icon.
                Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(this, "zone") : new Notification.Builder(this);
                return b.setContentTitle("UK Taxi Zone Map is running")
                        .setContentText(text)
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .build();
            } catch (Throwable t2) {
                Log.e(TAG, "fallback notification failed", t2);
                return null;
            }
        }
    }

    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Only called after zone changes, so the label always matches the zone the bubble
            // shows.
            Notification n = buildNotification("You are in " + checker.label(zone));
            if (n != null) nm.notify(NOTIF_ID, n);
        } catch (Throwable t) { Log.e(TAG, "updateNotification failed", t); }
    }

    private boolean hasLocationPermission() {
        // Below API 23 location permissions are granted at install, so no runtime check is needed;
        // above it, either fine or coarse is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocation() {
        // Makes the method safe to call from onCreate, onStartCommand and onProviderEnabled alike.
        if (locationStarted) return;
        try {
            if (!hasLocationPermission()) {
                Log.e(TAG, "startLocation: no location permission");
                toast("Floating icon needs Location allowed. Open the app and tap Turn ON.");
                return;
            }
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) { Log.e(TAG, "startLocation: no LocationManager"); return; }

            // Register for every known provider, including fused on API 31+. Each
            // registration is guarded individually so one dead provider can't break the rest.
            String[] providers;
            // The "fused" provider is only listed on API 31 and up; older devices register just
            // gps, network and passive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                providers = new String[]{"fused", "gps", "network", "passive"};
            } else {
                providers = new String[]{"gps", "network", "passive"};
            }

            // Only ask LocationManager for providers it reports as present; availability is
            // still ALSO caught per-call below as a defensive double-check.
            List<String> present = null;
            try { present = lm.getAllProviders(); } catch (Throwable ignored) {}

            int ok = 0;
            for (String p : providers) {
                // When getAllProviders failed, present stays null and every listed provider is
                // tried, with each failure caught inside the loop.
                if (present != null && !present.contains(p)) continue;
                try {
                    // Updates every 3 s / 5 m.
                    lm.requestLocationUpdates(p, 3000, 5f, this, Looper.getMainLooper());
                    ok++;
                } catch (Throwable t) {
                    Log.e(TAG, "requestLocationUpdates(" + p + ") failed", t);
                }
            }
            // With no provider registered, locationStarted stays false, so a later
            // onProviderEnabled or start command can try again.
            if (ok == 0) {
                Log.e(TAG, "startLocation: no provider could be registered");
                return;
            }
            locationStarted = true;

            // Seed from the freshest last-known fix.
            Location best = null;
            // Picks the newest fix by timestamp. For example, a gps fix at time 1000 and a network
            // fix at time 5000 leave the network fix as best.
            for (String p : providers) {
                if (present != null && !present.contains(p)) continue;
                try {
                    Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (Throwable lastTh) {
                    Log.e(TAG, "getLastKnownLocation(" + p + ") failed", lastTh);
                }
            }
            // Seeding goes through onLocationChanged while zone is still -1, so the seed fix sets
            // the bubble and notification without vibrating.
            if (best != null) onLocationChanged(best);
        } catch (Throwable t) {
            Log.e(TAG, "startLocation failed", t);
        }
    }

    // ---------- GPS ----------
    @Override public void onLocationChanged(Location loc) {
        // Trace: zone is -1 and zoneAt returns 3, so firstFix is true, views update and there is
        // no buzz; a later fix in zone 5 updates again and vibrates for 250 ms; another fix in
        // zone 5 returns at the equality check.
        try {
            if (loc == null || checker == null) return;
            int z = checker.zoneAt(loc.getLatitude(), loc.getLongitude());
            if (z == zone) return;                 // no change → nothing to do
            boolean firstFix = (zone == -1);
            zone = z;
            updateBubble();
            updateNotification();
            if (firstFix) return;                  // don't buzz on the very first reading
            try {
                // Vibrate — the only alert while in the background.
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v != null) {
                    // VibrationEffect exists only from API 26; older devices use the deprecated
                    // duration-only vibrate with the same 250 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        v.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                    else v.vibrate(250);
                }
            } catch (Throwable ignored) {}
        } catch (Throwable t) { Log.e(TAG, "onLocationChanged failed", t); }
    }

    @Override public void onProviderEnabled(String provider) {
        // A provider being switched on retries registration only if no provider succeeded before;
        // once started, it is ignored.
        if (!locationStarted) startLocation();
    }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    // ---------- floating bubble ----------
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    private void showBubble() {
        if (bubbleShown) return;
        try {
            // Without "display over other apps" we can't add the overlay; handle it gracefully.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && !Settings.canDrawOverlays(this)) {
                Log.e(TAG, "showBubble: overlay permission not granted");
                if (!bubbleToastShown) {
                    bubbleToastShown = true;
                    toast("Floating icon needs 'Display over other apps' allowed. Open the app and tap Turn ON.");
                }
                return;
            }
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm == null) { Log.e(TAG, "showBubble: no WindowManager"); return; }

            bubble = new TextView(this);
            bubble.setText("…");
            bubble.setTextColor(Color.WHITE);
            bubble.setTextSize(11f);
            bubble.setTypeface(Typeface.DEFAULT_BOLD);
            bubble.setGravity(Gravity.CENTER);

            // dp(80) turns 80 dp into pixels using the display density; at density 2.0 the bubble
            // is 160 by 160 px.
            int size = dp(80);
            // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older versions use
            // TYPE_PHONE.
            int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // NOT_FOCUSABLE keeps key focus with the app underneath, and NOT_TOUCH_MODAL lets
            // touches outside the bubble reach the windows behind it.
            bubbleParams = new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            // With TOP|START gravity, x and y are pixel offsets from the top-left corner, which is
            // what the drag arithmetic adds to.
            bubbleParams.gravity = Gravity.TOP | Gravity.START;
            bubbleParams.alpha = 1.0f;
            bubbleParams.x = dp(16);
            bubbleParams.y = dp(120);

            bubble.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    try {
                        switch (e.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Raw screen coordinates are used because the view moves while
                                // dragging, so view-relative coordinates would shift under the
                                // finger.
                                downX = e.getRawX(); downY = e.getRawY();
                                startX = bubbleParams.x; startY = bubbleParams.y;
                                downTime = System.currentTimeMillis();
                                moved = false;
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Trace at density 2.0: down at raw (100,200) with x=32, move to
                                // (130,205); dx=30 is above dp(8)=16, so moved is set and x
                                // becomes 62.
                                int dx = Math.round(e.getRawX() - downX);
                                int dy = Math.round(e.getRawY() - downY);
                                if (Math.abs(dx) > dp(8) || Math.abs(dy) > dp(8)) moved = true;
                                bubbleParams.x = startX + dx;
                                bubbleParams.y = startY + dy;
                                try { wm.updateViewLayout(bubble, bubbleParams); } catch (Throwable mv) {}
                                return true;
                            case MotionEvent.ACTION_UP:
                                long held = System.currentTimeMillis() - downTime;
                                // Only a press without a drag counts: 700 ms or more stops the
                                // service and clears bubbleOn; anything shorter opens the app.
                                if (!moved && held >= 700) {
                                    // long-press → stop service + remove icon
                                    clearBubbleOn();
                                    stopSelf();
                                } else if (!moved) {
                                    // tap → open the app
                                    Intent open = new Intent(ZoneService.this, MainActivity.class);
                                    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try { startActivity(open); }
                                    catch (Throwable st) { Log.e(TAG, "bubble tap open failed", st); }
                                }
                                return true;
                        }
                    } catch (Throwable th) {
                        Log.e(TAG, "bubble touch failed", th);
                    }
                    // Reached for other actions such as ACTION_CANCEL, or after an exception, so
                    // those events are not consumed.
                    return false;
                }
            });

            wm.addView(bubble, bubbleParams);
            // The warning flag is reset once the view is added, so a later failure after a revoked
            // grant can warn the user again.
            bubbleShown = true;
            bubbleToastShown = false;
            // Draws the bubble for a zone that may already have been found before the overlay
            // could be added.
            updateBubble();
            Log.i(TAG, "Bubble shown");
        } catch (Throwable t) {
            // addView can also throw if the overlay permission is missing/revoked, or the
            // window token is bad. Never let it take the whole app down.
            Log.e(TAG, "showBubble addView failed", t);
            bubbleShown = false;
            if (!bubbleToastShown) {
                bubbleToastShown = true;
                toast("Floating icon could not be shown. Allow 'Display over other apps' for UK Taxi Zone Map, then tap Turn ON again.");
            }
        }
    }

    // Update the circle colour + text from the CURRENT zone.
    private void updateBubble() {
        try {
            // Fixes that arrive while the overlay is missing change only zone; the bubble picks it
            // up when showBubble later adds it.
            if (!bubbleShown || bubble == null) return;
            // A new GradientDrawable is made on each update; the fallback is a neutral grey for
            // when there is no checker.
            int colour = (checker != null) ? checker.colour(zone) : Color.rgb(107, 114, 128);

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(colour);
            circle.setStroke(dp(3), Color.WHITE);
            bubble.setBackground(circle);

            // Shows "…" until the first fix sets zone, the same text the bubble starts with.
            bubble.setText((zone == -1) ? "…" : checker.shortLabel(zone));
            // darkText picks black text for zone colours where white would be hard to read;
            // otherwise text stays white.
            bubble.setTextColor((checker != null && checker.darkText(zone)) ? Color.BLACK : Color.WHITE);

            bubble.setContentDescription("You are in " + checker.label(zone)
                    + ". Tap to open the map, long press to stop.");
        } catch (Throwable t) { Log.e(TAG, "updateBubble failed", t); }
    }

    private void toast(final String msg) {
        try {
            // Posting to the main looper lets toast be called from any thread, since a Toast needs
            // a Looper thread to show.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(ZoneService.this, msg, Toast.LENGTH_LONG).show(); }
                    catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    @Override public void onDestroy() {
        // RUNNING and the started flags are cleared first so any state read during teardown shows
        // the service as stopped.
        RUNNING = false;
        locationStarted = false;
        foregroundOk = false;
        // Drop out of the foreground first, removing the notification along with it.
        try {
            // STOP_FOREGROUND_REMOVE exists from API 24; older versions use the boolean form,
            // which also removes the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
            else stopForeground(true);
        } catch (Throwable ignored) {}
        // One removeUpdates call unregisters this listener from every provider it was registered
        // with.
        try { if (lm != null) lm.removeUpdates(this); } catch (Throwable ignored) {}
        // The view is removed only if it was actually added, since removing a view that is not
        // attached throws.
        try { if (bubbleShown && wm != null && bubble != null) wm.removeView(bubble); }
        catch (Throwable ignored) {}
        bubbleShown = false;
        super.onDestroy();
    }
}
