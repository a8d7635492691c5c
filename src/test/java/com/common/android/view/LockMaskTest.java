/*
 * Checks that LockMask keeps one mask at a time, that the shown mask takes touches so the button
 * beneath gets no click, and that closing it lets taps through again.
 */
package com.common.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockMaskTest {

    /**
     * Sends a down and then an up at the centre of the view, then idles the main looper, because
     * Android posts the click handler when the up arrives.
     */
    private static void tap(View root) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, root.getWidth() / 2f, root.getHeight() / 2f, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneMaskAtATimeTakesTouchesUntilClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] clicks = {0};
        Button button = new Button(activity);
        button.setOnClickListener(v -> clicks[0]++);
        activity.setContentView(button);
        View decor = activity.getWindow().getDecorView();

        LockMask.getInstance().showMask(activity, -1000, 153);
        // A second show replaces the first: only the newer mask's id stays in the window.
        LockMask.getInstance().showMask(activity, -999, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(decor.findViewById(-1000));
        assertNotNull(decor.findViewById(-999));
        tap(decor);
        assertEquals(0, clicks[0]);

        LockMask.getInstance().closeMask();
        // closeMask removes the mask at once, so no idling is needed before this check.
        assertNull(decor.findViewById(-999));
        tap(decor);
        assertEquals(1, clicks[0]);
    }
}
