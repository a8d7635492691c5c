/*
 * Replacement for the ToastCompat library (me.drakeet.support:toastcompat), which no registry here serves:
 * a Toast that delegates to Android's own Toast and swallows the window's BadTokenException when shown.
 */
package me.drakeet.support.toast;

import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

public final class ToastCompat extends Toast {
    private final Toast toast;

    private ToastCompat(Context context, Toast toast) {
        super(context);
        this.toast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(context, Toast.makeText(context, text, duration));
    }

    @Override
    public void show() {
        try {
            toast.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }
}
