package com.velvovia.vpn.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import free.indiavpn.unblock.proxy.R;

/**
 * Horizontal gauge: a grey track filled from the left in proportion to currentCount / maxCount.
 */
public class ProgressView extends View {
    private float maxCount = 100;
    private float currentCount;
    private Paint trackPaint;
    private Paint progressPaint;
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private RectF rect = new RectF();

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(getResources().getColor(R.color.text_grey));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(getResources().getColor(R.color.primary));
    }

    public void setMaxCount(float maxCount) {
        this.maxCount = maxCount;
        invalidate();
    }

    public void setCurrentCount(float currentCount) {
        this.currentCount = currentCount;
        invalidate();
    }

    public float getCurrentCount() {
        return currentCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A corner radius of half the height gives round ends.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Clamped to 1, so values above max fill the whole track. A max of 0 or less draws none.
        // E.g. 30 of 120 on a 200 px view fills 50 px.
        float ratio = maxCount > 0 ? Math.min(1f, currentCount / maxCount) : 0;
        rect.set(0, 0, getWidth() * ratio, getHeight());
        canvas.drawRoundRect(rect, radius, radius, progressPaint);
    }
}
