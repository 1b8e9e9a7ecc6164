/*
 * Lazily builds one Volley RequestQueue from the application context and returns that same queue
 * on every later call; synchronization stops two first calls from building two.
 */
package com.valnerix.baaztabApp;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueContainer {
    private static RequestQueue queue;

    public static synchronized RequestQueue getQueue(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }
}
