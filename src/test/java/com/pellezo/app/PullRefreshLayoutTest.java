/*
 * Drives PullRefreshLayout with synthetic touch events and reads its state from the child's
 * translation and the header's text. A refresh listener counts how often the layout starts a
 * refresh. Because the layout animates and posts work, it is placed in an activity window and the
 * main looper is idled for a second after each release. Pulls always start at y 0, so the move's y
 * is the full drag distance.
 */
package com.pellezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class PullRefreshLayoutTest {

    private PullRefreshLayout layout;
    private View child;
    /**
     * Counts refresh callbacks; a second refresh while one is running must not raise it.
     */
    private int refreshes;

    @Before public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new PullRefreshLayout(activity);
        child = new View(activity);
        layout.addView(child);
        layout.setOnRefreshListener(() -> refreshes++);
        // Without a window, posted header and fold-back work never runs.
        activity.setContentView(layout);   // posted work runs only in a window
    }

    /**
     * The header is the first text in the layout's tree.
     */
    private String headerText() { return ViewTexts.of(layout).get(0); }

    private static MotionEvent event(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are equal and x is fixed at 10; only the vertical position matters
        // to the layout.
        return MotionEvent.obtain(now, now, action, 10, y, 0);
    }

    /** Pulls from y 0 down to y, without letting go. */
    private void pull(float y) {
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y));
    }

    private void release(float y) {
        layout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, y));
        // A second covers the fold-back animation and any posted header change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test public void longPullRefreshesOnceAndStopRefreshFoldsTheHeader() {
        pull(200);
        assertEquals("释放刷新", headerText());
        // The child moves half the finger's distance: a 200 pull gives 100.
        assertEquals(100f, child.getTranslationY(), 0.01f);
        release(200);
        assertEquals(1, refreshes);
        assertEquals("刷新中...", headerText());

        pull(300);   // ignored while refreshing
        release(300);
        assertEquals(1, refreshes);

        layout.stopRefresh();
        assertEquals("刷新完成", headerText());
        // After stopRefresh the done text shows until the fold-back animation ends, then the
        // header returns to its idle text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, child.getTranslationY(), 0.01f);
        assertEquals("下拉刷新", headerText());
    }

    @Test public void shortPullDoesNotRefresh() {
        // A 60 pull moves the child only 30, which is too short to arm a refresh.
        pull(60);
        assertEquals("下拉刷新", headerText());
        release(60);
        assertEquals(0, refreshes);
        assertEquals(0f, child.getTranslationY(), 0.01f);
    }

    @Test public void childThatCanScrollUpKeepsTheGesture() {
        layout.removeView(child);
        child = new View(layout.getContext()) {
            // Reports it can still scroll up but not down, as a list scrolled away from its top
            // would.
            @Override public boolean canScrollVertically(int direction) { return direction < 0; }
        };
        layout.addView(child);
        // The layout does not steal the gesture from a child that can still scroll up.
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 0)));
        assertFalse(layout.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 200)));
        pull(200);
        release(200);
        assertEquals(0, refreshes);
        assertEquals(0f, child.getTranslationY(), 0.01f);
        assertEquals("下拉刷新", headerText());
    }
}
