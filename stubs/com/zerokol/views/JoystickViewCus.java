// Stand-in for JoystickViewCus, this app's customised copy of the zerokol JoystickView
// (com.zerokol.views), which no registry serves. A round pad with a knob the user drags.
package com.zerokol.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A joystick: while the knob is held, the listener is called every repeat interval (on the UI
 * thread) with the knob's angle (degrees, 0 = right, counter-clockwise), its power (0..100, the
 * distance from the centre) and its direction: 1 right, 2 up-right, 3 up, 4 up-left, 5 left,
 * 6 down-left, 7 down, 8 down-right, 0 centred. {@link #setDirection(Direction)} limits the knob
 * to the horizontal axis or to the four main directions.
 */
public class JoystickViewCus extends View {

    public interface OnJoystickMoveListener {
        void onValueChanged(int angle, int power, int direction);
    }

    public enum Direction {
        LeftRight, UpDownLeftRight
    }

    private final Paint mPadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnJoystickMoveListener mListener;
    private long mInterval = 100;
    private Direction mDirection = Direction.UpDownLeftRight;
    private float mKnobX, mKnobY;
    private boolean mHeld;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (!mHeld) {
                return;
            }
            report();
            postDelayed(this, mInterval);
        }
    };

    public JoystickViewCus(Context context) {
        super(context);
        init();
    }

    public JoystickViewCus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JoystickViewCus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPadPaint.setColor(0x66888888);
        mKnobPaint.setColor(0xFF33B5E5);
    }

    /** listener is called every repeatInterval milliseconds while the knob is held. */
    public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
        mListener = listener;
        mInterval = repeatInterval;
    }

    public void setDirection(Direction direction) {
        mDirection = direction;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (160 * getResources().getDisplayMetrics().density);
        int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, mPadPaint);
        canvas.drawCircle(cx + mKnobX, cy + mKnobY, r / 3f, mKnobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            moveKnob(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
            if (!mHeld) {
                mHeld = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                post(mRepeat);
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mHeld = false;
            // The listener is not called again on release, so its last values are those of the
            // final repeat before the knob went back to the centre. Zerokol's JoystickView instead
            // centres the knob on ACTION_UP and then reports once more.
            removeCallbacks(mRepeat);
            mKnobX = 0;
            mKnobY = 0;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Places the knob at the offset from the centre, kept on the allowed axes and in the pad. */
    private void moveKnob(float dx, float dy) {
        if (mDirection == Direction.LeftRight) {
            dy = 0;
        } else if (Math.abs(dx) >= Math.abs(dy)) {
            dy = 0;
        } else {
            dx = 0;
        }
        float max = radius() * 2f / 3f;
        float distance = (float) Math.hypot(dx, dy);
        if (distance > max) {
            dx = dx * max / distance;
            dy = dy * max / distance;
        }
        mKnobX = dx;
        mKnobY = dy;
        invalidate();
    }

    private void report() {
        if (mListener == null) {
            return;
        }
        float max = radius() * 2f / 3f;
        int power = max > 0 ? (int) Math.min(100, Math.hypot(mKnobX, mKnobY) * 100 / max) : 0;
        if (power == 0) {
            mListener.onValueChanged(0, 0, 0);
            return;
        }
        // Screen y grows downwards, so it is negated for a counter-clockwise angle.
        int angle = (int) Math.round(Math.toDegrees(Math.atan2(-mKnobY, mKnobX)));
        if (angle < 0) {
            angle += 360;
        }
        int direction = 1 + (int) (Math.round(angle / 45.0) % 8);
        mListener.onValueChanged(angle, power, direction);
    }
}
