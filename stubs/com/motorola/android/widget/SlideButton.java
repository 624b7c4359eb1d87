// Stand-in for the phone maker's framework class com.motorola.android.widget.SlideButton, which no
// registry serves: a slide control that calls its listener when slid to the end.
package com.motorola.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideButton extends View {

    public interface OnSlideEndListener {
        boolean onSlideDone(SlideButton slideButton);
    }

    private static final String WORD = "Slide";

    private final Paint mThumbPaint = new Paint();
    private TextPaint mPaint = new TextPaint();
    private OnSlideEndListener mListener;
    private float mDownX;
    private float mOffset;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbPaint.setColor(Color.rgb(0x99, 0x11, 0x11));
    }

    public void setPaint(TextPaint paint) {
        mPaint = paint;
        invalidate();
    }

    public void setSlidableListener(OnSlideEndListener listener) {
        mListener = listener;
    }

    private float thumbWidth() {
        return getWidth() / 3f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float travel = getWidth() - thumbWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset = Math.max(0, Math.min(travel, event.getX() - mDownX));
                break;
            case MotionEvent.ACTION_UP:
                boolean done = travel > 0 && event.getX() - mDownX >= travel;
                mOffset = 0;
                if (done && mListener != null) {
                    mListener.onSlideDone(this);
                }
                break;
            default:
                mOffset = 0;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mOffset, 0, mOffset + thumbWidth(), getHeight(), mThumbPaint);
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        canvas.drawText(WORD, mOffset + thumbWidth() / 2, y, mPaint);
    }
}
