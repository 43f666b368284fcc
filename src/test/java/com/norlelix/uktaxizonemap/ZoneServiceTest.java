package com.norlelix.uktaxizonemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void allow() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private ZoneService start() {
        return Robolectric.buildService(ZoneService.class).create().startCommand(0, 1).get();
    }

    private void fix(Service service, double lat, double lon) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));   // past the 3 s between updates
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> overlays(Service service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test public void fixShowsZoneInBubbleAndNotification() {
        ZoneService service = start();
        fix(service, 51.507, -0.128);

        TextView bubble = (TextView) overlays(service).get(0);
        assertEquals("Zone 1", bubble.getText().toString());
        assertEquals("You are in Zone 1, London",
                notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void changeOfZoneVibratesButFirstFixDoesNot() {
        ZoneService service = start();
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        fix(service, 51.507, -0.128);
        assertFalse(shadowOf(vibrator).isVibrating());

        fix(service, 52.480, -1.900);   // Birmingham, a light colour
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(Color.BLACK, ((TextView) overlays(service).get(0)).getCurrentTextColor());
    }

    @Test public void bubbleDragsOpensAppOnTapAndStopsOnLongPress() throws InterruptedException {
        ZoneService service = start();
        app.getSharedPreferences("zone", 0).edit().putBoolean("bubbleOn", true).apply();
        View bubble = overlays(service).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();

        int x = params.x;
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 200);
        touch(bubble, MotionEvent.ACTION_MOVE, 140, 260);
        touch(bubble, MotionEvent.ACTION_UP, 140, 260);
        assertEquals(x + 40, params.x);
        assertNull(shadowOf(app).getNextStartedActivity());

        touch(bubble, MotionEvent.ACTION_DOWN, 100, 200);
        touch(bubble, MotionEvent.ACTION_UP, 100, 200);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(shadowOf(service).isStoppedBySelf());

        touch(bubble, MotionEvent.ACTION_DOWN, 100, 200);
        Thread.sleep(700);   // the service times the press on the wall clock
        touch(bubble, MotionEvent.ACTION_UP, 100, 200);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(app.getSharedPreferences("zone", 0).getBoolean("bubbleOn", true));
    }

    @Test public void notificationStopActionStopsForGood() {
        ZoneService service = start();
        app.getSharedPreferences("zone", 0).edit().putBoolean("bubbleOn", true).apply();
        Intent stop = shadowOf(notification().actions[0].actionIntent).getSavedIntent();

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(stop, 0, 2));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ZoneService.RUNNING);
        assertFalse(app.getSharedPreferences("zone", 0).getBoolean("bubbleOn", true));
    }

    @Test public void withoutOverlayRunsOnNotificationAndToastsOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        ServiceController<ZoneService> controller = Robolectric.buildService(ZoneService.class).create();
        controller.startCommand(0, 1).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(overlays(controller.get()).isEmpty());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotEquals(-1, ShadowToast.getTextOfLatestToast().indexOf("Display over other apps"));
    }
}
