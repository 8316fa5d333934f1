/*
 * A Wear activity that reads the screen size, inflates the layout through a WatchViewStub and
 * routes input to the game view: a long press pauses and shows the dismiss overlay, and with wrist
 * control on, accelerometer readings steer and fire the ship. The high score and settings are
 * loaded from private preferences at start and written back on pause, after which the process
 * exits.
 */
package com.mimetix.galaxia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.WatchViewStub;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

public class Galaxia extends Activity implements SensorEventListener {

	static boolean roundDisplay = false;
	private GestureDetector detector;

	static int width;
	static int height;

	static float sensorX, sensorY;
	static SensorManager sensorManager;

	private SpaceView view;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

        setContentView(R.layout.main);

        // Only long presses are acted on; onTouchEvent passes each touch here first and falls back
        // to the default handling when the detector does not consume it.
        detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                SpaceView.pause = true;
                dismissOverlay.show();
            }
        });

		WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
		stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
			@Override
			public void onLayoutInflated(WatchViewStub stub) {
                // view and dismissOverlay stay null until the layout is inflated, which is why
                // onSensorChanged checks view before use.
                view = (SpaceView)findViewById(R.id.space);
				dismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
			}
		});

		stub.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// Stores the round-screen flag in a static field and passes the insets on
				// unchanged.
				roundDisplay = insets.isRound();
				return insets;
			}
		});

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

		// Any failure reading preferences is swallowed, leaving SpaceView's current values in
		// place.
		try {
			pref = getSharedPreferences("galaxia", MODE_PRIVATE);
			SpaceView.hiscore = pref.getInt("hiscore", 0);
			SpaceView.retroMode = pref.getBoolean("retro", false);
			SpaceView.wristControl = pref.getBoolean("wrist", false);

		}
		catch (Exception e) {}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event)
			|| super.onTouchEvent(event);
	}

	@Override
	public void onPause() {
		sensorManager.unregisterListener(this);

		try {
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("hiscore", SpaceView.hiscore);
			editor.putBoolean("retro", SpaceView.retroMode);
			editor.putBoolean("wrist", SpaceView.wristControl);

			editor.commit();
		}
		catch (Exception e) {}

		// Exiting on pause means each return to the app starts a new game, with only the saved
		// preferences carried over.
		System.exit(0);
	}


	private DismissOverlayView dismissOverlay;


	@Override
	public void onSensorChanged(SensorEvent event) {
		if (SpaceView.wristControl) {
			sensorX = event.values[0];
			sensorY = event.values[1];
			if (view != null && view.ship != null) {
				// The x reading is negated to give the ship's direction, and fire is called on
				// every reading.
				view.ship.dir = -sensorX;
				view.ship.fire();
			}
		}
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


	private SharedPreferences pref;

}
