/*
 * Wraps a toast as a Runnable so it can be handed to a UI-thread runner, showing the stored
 * message for the stored duration when run.
 */
package com.bravirel.devotion;

import android.app.Activity;
import android.widget.Toast;

public class ToastTask implements  Runnable{
    private final Activity act;
    private final String msg;
    private final int duration;

    public ToastTask(Activity act, String msg, int duration) {
        this.act = act;
        this.msg = msg;
        this.duration = duration;
    }

    @Override
    public void run() {
        Toast.makeText(act, msg, duration).show();
    }
}
