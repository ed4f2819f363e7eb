/*
 * A FrameLayout that places a header strip above its content and turns a downward drag into a
 * pull-to-refresh gesture. When no visible child can scroll up, a drag is intercepted, and the
 * header and every other child are moved down by half the finger distance. Releasing at or past
 * the threshold enters refreshing: the icon spins without end, the content settles one header
 * height down, and the listener runs. Otherwise everything animates back to zero. The touch
 * handlers, applyOffset and animateTo all share the offset field, and stopRefresh is what ends a
 * refresh.
 */
package com.pellezo.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 自定义下拉刷新容器：顶部头部显示加载图标；下拉超过阈值后松手触发刷新回调。
 */
public class PullRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Header height in dp, converted to pixels once in init and stored in headerH.
     */
    private static final int HEADER_H = 80;
    /**
     * Fraction of headerH the pull must reach to trigger a refresh; at density 2, headerH is 160
     * px and the threshold is 115.2 px.
     */
    private static final float TRIGGER = 0.72f;
    /**
     * Finger travel is halved, so a 240 px drag yields an offset of 120 px.
     */
    private static final float DAMP = 0.5f;

    private LinearLayout header;
    private ImageView icon;
    private TextView text;
    private ObjectAnimator spinAnim;
    private ValueAnimator offsetAnim;
    private OnRefreshListener listener;

    private boolean refreshing;
    private float downY;
    /**
     * Decided once at ACTION_DOWN, so the whole gesture keeps that answer even if scrolling
     * changes mid-drag.
     */
    private boolean canChildScroll;
    private int headerH;
    /**
     * Current pull distance in pixels: 0 when closed and headerH while refreshing; the release
     * check and animateTo both start from it.
     */
    private float offset;

    public PullRefreshLayout(Context c) { super(c); init(); }
    public PullRefreshLayout(Context c, AttributeSet a) { super(c, a); init(); }
    public PullRefreshLayout(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        headerH = dp(HEADER_H);

        header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER);
        header.setBackgroundColor(0xfff2efe9);

        icon = new ImageView(getContext());
        icon.setImageDrawable(new CircularProgressDrawable(0xff2e4253, dp(3)));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(dp(20), dp(20));
        il.rightMargin = dp(8);
        header.addView(icon, il);

        text = new TextView(getContext());
        text.setTextSize(13);
        text.setTextColor(0xff2e4253);
        text.setText("下拉刷新");
        header.addView(text);

        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerH);
        addView(header, p);
        // The header starts fully above the top edge; applyOffset slides it down by the offset.
        header.setTranslationY(-headerH);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While refreshing, gestures are left to the children.
        if (refreshing) return false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                canChildScroll = canAnyChildScrollUp();
                return false;
            case MotionEvent.ACTION_MOVE:
                // An 8 dp slop keeps small or sideways jitters with the child, and nothing is
                // taken if a child could scroll up when the touch went down.
                return !canChildScroll && (e.getY() - downY) > dp(8);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (refreshing) return super.onTouchEvent(e);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = e.getY();
                canChildScroll = canAnyChildScrollUp();
                // Claiming the down event keeps the later move and up events coming here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = e.getY() - downY;
                // Upward drags, or drags that began while a child could scroll, leave the offset
                // unchanged.
                if (dy > 0 && !canChildScroll) {
                    // Stops a running settle animation so it cannot overwrite the offset the
                    // finger is setting.
                    if (offsetAnim != null) offsetAnim.cancel();
                    // At headerH 160 px the cap is 256 px, which is reached after a 512 px drag.
                    offset = Math.min(dy * DAMP, headerH * 1.6f);
                    applyOffset(offset);
                    if (offset >= headerH * TRIGGER) text.setText("释放刷新");
                    else text.setText("下拉刷新");
                    // The icon makes one full turn per header height of pull.
                    icon.setRotation(offset / headerH * 360f);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel is handled like a release, so a gesture stolen by a parent still either
                // refreshes or snaps back.
                if (offset >= headerH * TRIGGER) startRefresh();
                else animateTo(0);
                return true;
        }
        return super.onTouchEvent(e);
    }

    private void applyOffset(float o) {
        header.setTranslationY(-headerH + o);
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            // The header is skipped because it keeps its own base of -headerH.
            if (v == header) continue;
            v.setTranslationY(o);
        }
    }

    private void animateTo(float target) {
        ValueAnimator a = ValueAnimator.ofFloat(offset, target);
        a.setDuration(220);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(animation -> {
            offset = (Float) animation.getAnimatedValue();
            applyOffset(offset);
            // While the spin animator is running it owns the rotation, so the pull-based angle is
            // not applied.
            if (spinAnim == null || !spinAnim.isRunning()) {
                icon.setRotation(offset / headerH * 360f);
            }
        });
        a.start();
        // Stored so that a new drag can cancel it.
        offsetAnim = a;
    }

    private void startRefresh() {
        // Set first so that touch handling stops acting on pulls for the rest of the refresh.
        refreshing = true;
        text.setText("刷新中...");
        icon.setRotation(0);
        spinAnim = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f);
        spinAnim.setDuration(700);
        spinAnim.setRepeatCount(ValueAnimator.INFINITE);
        spinAnim.setInterpolator(new LinearInterpolator());
        spinAnim.start();
        animateTo(headerH);
        // The listener is called synchronously, after both animations have started.
        if (listener != null) listener.onRefresh();
    }

    private boolean canAnyChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c == header) continue;
            // Hidden children do not block the pull.
            if (c.getVisibility() != VISIBLE) continue;
            if (checkScrollUp(c)) return true;
        }
        return false;
    }

    /**
     * Depth-first search that stops at the first view able to scroll up, so a scrollable view
     * nested at any depth counts.
     */
    private boolean checkScrollUp(View v) {
        if (v.canScrollVertically(-1)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (checkScrollUp(g.getChildAt(i))) return true;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the spin that was cancelled on detach if the refresh is still in progress.
        if (refreshing && spinAnim != null) spinAnim.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (spinAnim != null) spinAnim.cancel();
        super.onDetachedFromWindow();
    }

    public void setOnRefreshListener(OnRefreshListener l) { this.listener = l; }

    public void stopRefresh() {
        refreshing = false;
        if (spinAnim != null) spinAnim.cancel();
        icon.setRotation(0);
        text.setText("刷新完成");
        // The completion text shows for 220 ms and the return then takes 220 ms; the prompt is
        // reset after 240 ms, just after the header has hidden.
        postDelayed(() -> {
            animateTo(0);
            postDelayed(() -> text.setText("下拉刷新"), 240);
        }, 220);
    }

    private int dp(int v) {
        // Casting truncates toward zero, so fractional pixels are dropped.
        return (int) (v * getContext().getResources().getDisplayMetrics().density);
    }
}
