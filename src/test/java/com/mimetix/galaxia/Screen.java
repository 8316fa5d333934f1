/*
 * Attaching a view makes a fresh screen-sized Bitmap and tells each holder callback
 * surfaceCreated. SpaceView's thread then draws onto that Bitmap through lockCanvas until stop()
 * destroys the surfaces. launch() adds the accelerometer before the activity starts, so the game
 * finds one when it registers. The input helpers run on the test thread and idle the main looper,
 * so handlers posted there have run before they return.
 */
package com.mimetix.galaxia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The watch's part, shared by the start and the tests: a SurfaceView whose holder locks a Canvas
 * on a screen-sized Bitmap and calls surfaceCreated once the view is attached, so SpaceView's own
 * thread draws every frame; the launch through the manifest's launcher intent; touches and tilts.
 */
@Implements(SurfaceView.class)
public class Screen extends ShadowSurfaceView {

    /**
     * Static so that shot() can copy it without a shadow instance; each attach replaces it at
     * SpaceView's size.
     */
    static Bitmap bitmap;
    /**
     * Every callback told surfaceCreated, kept so that stop() can destroy them all; static across
     * views until cleared.
     */
    private static final List<SurfaceHolder.Callback> created = new ArrayList<>();
    /**
     * lockCanvas wraps the shared Bitmap afresh each frame, and unlockCanvasAndPost has nothing to
     * do because the drawing is already in the Bitmap.
     */
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    };

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        // Made before the callbacks run, so the first frame SpaceView draws has a Bitmap to land
        // on.
        bitmap = Bitmap.createBitmap(SpaceView.width, SpaceView.height, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            created.add(callback);
            callback.surfaceCreated(holder);
        }
    }

    /** Destroys every surface; SpaceView waits for its thread to end. */
    static void stop() {
        for (SurfaceHolder.Callback callback : created)
            callback.surfaceDestroyed(null);
        created.clear();
    }

    /** Adds the accelerometer, then starts what the launcher intent names, as the system does. */
    static ActivityController<? extends Galaxia> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // Without this sensor, getDefaultSensor(TYPE_ACCELEROMETER) finds nothing, both for the
        // game's registration and for tilt().
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, resume and visible; asSubclass fails
        // if the launcher names a class that isn't a Galaxia.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Galaxia.class), intent).setup();
    }

    /** A copy of the last whole frame: SpaceView draws each one inside synchronized (holder). */
    static Bitmap shot(SpaceView view) {
        synchronized (view.holder) {
            // Copied under the lock, so the copy never catches a frame half drawn.
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    static int alive(SpaceView view) {
        int alive = 0;
        for (Alien a : view.aliens)
            if (a.alive)
                alive++;
        return alive;
    }

    static void touch(Galaxia activity, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(Galaxia activity, int x, int y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
        // Idling runs the click and gesture handlers posted on the main looper before the tap
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A long press: down, the main looper idled past the long-press timeout, then up. */
    static void hold(Galaxia activity, int x, int y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the looper clock 100 ms past the long-press timeout lets the long-press
        // handler fire before the up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(activity, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tilt(float x, float y) {
        SensorManager manager = Galaxia.sensorManager;
        // z is 9.8, gravity on a level watch; the event reaches the registered listeners at once,
        // on this thread.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
}
