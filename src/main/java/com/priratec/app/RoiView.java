package com.priratec.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the region of interest, the framing rectangle, over the camera preview. Its coordinates
 * are relative to this view.
 */
public class RoiView extends View {
    private static final int MIN_FRAME_SIZE = 50;
    /**
     * The first rectangle is a plate-shaped band: this share of the view's width, four times as
     * wide as it is high.
     */
    private static final float FIRST_FRAME_WIDTH_SHARE = 0.8f;
    private static final int PLATE_WIDTH_TO_HEIGHT = 4;

    private final Paint framePaint = new Paint();
    private Rect framingRect;

    public RoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setColor(ContextCompat.getColor(context, R.color.roi_frame));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6);
    }

    /**
     * Null until the view has a size.
     */
    public Rect getFramingRect() {
        if (framingRect == null && getWidth() > 0 && getHeight() > 0) {
            int width = (int) (getWidth() * FIRST_FRAME_WIDTH_SHARE);
            int height = width / PLATE_WIDTH_TO_HEIGHT;
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    /**
     * Grows the framing rectangle by deltaWidth and deltaHeight (shrinks it for negative values)
     * around its centre, kept inside the view and no smaller than MIN_FRAME_SIZE.
     */
    public void adjustFramingRect(int deltaWidth, int deltaHeight) {
        Rect rect = getFramingRect();
        int width = Math.max(MIN_FRAME_SIZE, Math.min(getWidth(), rect.width() + deltaWidth));
        int height = Math.max(MIN_FRAME_SIZE, Math.min(getHeight(), rect.height() + deltaHeight));
        int left = Math.max(0, Math.min(getWidth() - width, rect.centerX() - width / 2));
        int top = Math.max(0, Math.min(getHeight() - height, rect.centerY() - height / 2));
        framingRect = new Rect(left, top, left + width, top + height);
        invalidate();
    }

    /**
     * Called whenever the user resizes the frame. This view draws no result text, so there is
     * none to clear: it only redraws the frame.
     */
    public void removeResultText() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = getFramingRect();
        if (rect == null) {
            return;
        }
        canvas.drawRect(rect, framePaint);
    }
}
