/*
 * Stand-in for the Wearable Support Library's WatchViewStub, which no registry here serves.
 * A FrameLayout whose views are the children of its layout tag, so they exist as soon as the stub
 * itself can be found, and a listener is told of them at once.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WatchViewStub extends FrameLayout {

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called at once here; the library stores it and calls it after inflating.
	 */
	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		listener.onLayoutInflated(this);
	}
}
