package com.garnolio.pndplus3.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garnolio.pndplus3.R;

/**
 * An image button with three states, 0, 1 and 2, that a tap cycles 0 -> 1 -> 2 -> 0. Each state
 * shows its own image. Only taps notify the listener; setState does not.
 */
public class TriToggleButton extends ImageView {

	private static final int[] STATE_IMAGES = {
			R.drawable.tritoggle_state0, R.drawable.tritoggle_state1, R.drawable.tritoggle_state2 };

	public interface OnStateChangeListener {
		void onStateChanged(TriToggleButton buttonView, int state);
	}

	int mState = 0;
	OnStateChangeListener mOnStateChangeListener = null;

	public TriToggleButton(Context context) {
		this(context, null);
	}

	public TriToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setImageResource(STATE_IMAGES[mState]);
	}

	/**
	 * Values outside 0..2 fall back to 0.
	 */
	public void setState(int state) {
		mState = (state >= 0 && state < STATE_IMAGES.length) ? state : 0;
		setImageResource(STATE_IMAGES[mState]);
	}

	public int getState() {
		return mState;
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		mOnStateChangeListener = listener;
	}

	@Override
	public boolean performClick() {
		setState((mState + 1) % STATE_IMAGES.length);
		if (mOnStateChangeListener != null)
			mOnStateChangeListener.onStateChanged(this, mState);
		return super.performClick();
	}
}
