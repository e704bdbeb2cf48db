/*
 * Frame layout that paints its insetForeground drawable over the strips covered by system window
 * insets, such as the status and navigation bars. Insets arrive through fitSystemWindows(), which
 * stores them, turns drawing on if a drawable exists and schedules a redraw. draw() then paints
 * four strips on top of the children.
 */
package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// Frame layout that draws a scrim drawable over the system window insets.
public class ScrimInsetsFrameLayout extends FrameLayout {
    private OnInsetsCallback insetsCallback;

    /**
     * Declares no methods; setOnInsetsCallback() stores an instance in insetsCallback.
     */
    public interface OnInsetsCallback {
    }

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused by draw() for each strip's bounds, so drawing allocates no Rect per frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // If this returns early, the scrim stays null and draw() paints nothing extra.
        if (array == null) {
            return;
        }
        // insetForeground is the scrim drawable. Drawing stays off until
        // fitSystemWindows() supplies insets.
        scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children draw first, so the scrim lies on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // Example: a 1080 by 1920 view with insets top 63, bottom 126, left and right 0 gets a
            // top strip (0,0,1080,63) and a bottom strip (0,1794,1080,1920); the side strips span
            // only y 63 to 1794, so corners are not painted twice, and at zero width they are
            // empty.
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips on the visible edges while
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Draw bottom scrim
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Draw left scrim
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Draw right scrim
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect inInsets) {
        // Copied, so later changes to the caller's rect do not alter the stored insets.
        this.insets = new Rect(inInsets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true without calling super leaves this view's padding unchanged and marks the
        // insets consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable's invalidation requests, such as from state or animation changes,
            // redraw this view; cleared on detach so the drawable no longer refers to it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }

}
