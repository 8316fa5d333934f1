/*
 * Stand-in for the Wearable Support Library's DismissOverlayView, which no registry here serves.
 * Hidden until show(); shown, it covers the screen with the word "Exit" in its lower third. A tap
 * there finishes the activity; a tap elsewhere hides the overlay and passes on to the views below.
 */
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Extends TextView here; the library's DismissOverlayView is a FrameLayout.
 */
public class DismissOverlayView extends TextView {

	public DismissOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Exit");
		setTextSize(24);
		setTextColor(Color.WHITE);
		setBackgroundColor(0x80000000);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		setPadding(0, 0, 0, 40);
		setVisibility(GONE);
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setVisibility(GONE);
		if (event.getY() < getHeight() * 2 / 3)
			return false;
		((Activity) getContext()).finish();
		return true;
	}
}
