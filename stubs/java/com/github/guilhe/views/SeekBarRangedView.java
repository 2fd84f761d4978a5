// Stand-in for com.github.guilhe.views.SeekBarRangedView (range seek bar library, not served by Maven
// here): a bar between minValue and maxValue with two thumbs for the selected range.
package com.github.guilhe.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a line from minValue to maxValue, with a coloured segment and two circles for the selected
 * range. A touch picks the nearer thumb and drags it without letting it pass the other, calling
 * onChanging on each move and onChanged on release. The getters clamp the stored selection into
 * the current bounds, so the bounds and the selection can be set in any order.
 */
public class SeekBarRangedView extends View {

    public interface OnSeekBarRangedChangeListener {
        void onChanged(SeekBarRangedView view, float minValue, float maxValue);

        void onChanging(SeekBarRangedView view, float minValue, float maxValue);
    }

    private float minValue = 0f;
    private float maxValue = 100f;
    // The selection as last set; read back through the getters, which keep it inside
    // minValue..maxValue, so the bounds and the selection may be set in any order.
    private float selectedMin = -Float.MAX_VALUE;
    private float selectedMax = Float.MAX_VALUE;

    private OnSeekBarRangedChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int dragged; // 0 none, 1 min thumb, 2 max thumb

    public SeekBarRangedView(Context context) {
        this(context, null);
    }

    public SeekBarRangedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekBarRangedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        barPaint.setColor(Color.LTGRAY);
        barPaint.setStrokeWidth(4 * density);
        rangePaint.setColor(0xFF3F51B5);
        rangePaint.setStrokeWidth(4 * density);
        thumbPaint.setColor(0xFF3F51B5);
    }

    public void setOnSeekBarRangedChangeListener(OnSeekBarRangedChangeListener listener) {
        this.listener = listener;
    }

    public float getMinValue() {
        return minValue;
    }

    /** A minimum above the maximum raises the maximum with it. */
    public void setMinValue(float value) {
        minValue = value;
        if (maxValue < value) maxValue = value;
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    /** A maximum below the minimum lowers the minimum with it. */
    public void setMaxValue(float value) {
        maxValue = value;
        if (minValue > value) minValue = value;
        invalidate();
    }

    public float getSelectedMinValue() {
        return clamp(selectedMin, minValue, maxValue);
    }

    public float getSelectedMaxValue() {
        return clamp(selectedMax, getSelectedMinValue(), maxValue);
    }

    /** The thumb moves at once; animate is accepted and not acted on. */
    public void setSelectedMinValue(float value, boolean animate) {
        selectedMin = value;
        invalidate();
        notifyChanged();
    }

    public void setSelectedMaxValue(float value, boolean animate) {
        selectedMax = value;
        invalidate();
        notifyChanged();
    }

    private void notifyChanged() {
        if (listener != null) listener.onChanged(this, getSelectedMinValue(), getSelectedMaxValue());
    }

    private static float clamp(float v, float low, float high) {
        return Math.max(low, Math.min(high, v));
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float width() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float toX(float value) {
        float span = maxValue - minValue;
        return left() + (span > 0 ? (value - minValue) / span : 0f) * width();
    }

    private float toValue(float x) {
        float w = width();
        float part = w > 0 ? clamp((x - left()) / w, 0f, 1f) : 0f;
        return minValue + part * (maxValue - minValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float xMin = toX(getSelectedMinValue());
        float xMax = toX(getSelectedMaxValue());
        canvas.drawLine(left(), y, left() + width(), y, barPaint);
        canvas.drawLine(xMin, y, xMax, y, rangePaint);
        canvas.drawCircle(xMin, y, thumbRadius, thumbPaint);
        canvas.drawCircle(xMax, y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dMin = Math.abs(x - toX(getSelectedMinValue()));
                float dMax = Math.abs(x - toX(getSelectedMaxValue()));
                // On a tie (thumbs together) the side of the touch picks the thumb.
                dragged = dMin < dMax || (dMin == dMax && x < toX(getSelectedMinValue())) ? 1 : 2;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                moveDragged(x);
                if (listener != null) listener.onChanging(this, getSelectedMinValue(), getSelectedMaxValue());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged == 0) return false;
                moveDragged(x);
                if (listener != null) listener.onChanging(this, getSelectedMinValue(), getSelectedMaxValue());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged == 0) return false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) moveDragged(x);
                dragged = 0;
                notifyChanged();
                return true;
            default:
                return dragged != 0;
        }
    }

    private void moveDragged(float x) {
        float value = toValue(x);
        if (dragged == 1) {
            selectedMin = Math.min(value, getSelectedMaxValue());
        } else {
            selectedMax = Math.max(value, getSelectedMinValue());
        }
        invalidate();
    }
}
