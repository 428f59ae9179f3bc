package com.priratec.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Logs a reported exception under the tag and shows its message as a toast on the main thread,
 * so it can be called from a background thread.
 */
public class ToastReporter implements IReporter {
    private final Context context;
    private final String tag;

    public ToastReporter(Context context, String tag) {
        this.context = context.getApplicationContext();
        this.tag = tag;
    }

    @Override
    public void reportException(final Exception e) {
        Log.e(tag, "Reported exception", e);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
    }
}
