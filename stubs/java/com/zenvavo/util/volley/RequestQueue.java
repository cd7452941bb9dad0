/*
 * Stand-in for the maker's Volley helper (com.zenvavo.util.volley), which no registry serves and
 * which is not to be had: one app-wide Volley request queue.
 */
package com.zenvavo.util.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

public final class RequestQueue {

    private static RequestQueue instance;

    private final Context context;
    private final com.android.volley.RequestQueue queue;

    private RequestQueue(Context context) {
        this.context = context.getApplicationContext();
        // Volley.newRequestQueue starts the queue; it lives as long as the application.
        queue = Volley.newRequestQueue(this.context);
    }

    /** The queue of context's application (one per Application object). */
    public static synchronized RequestQueue getInstance(Context context) {
        if ((instance == null) || (instance.context != context.getApplicationContext())) {
            if (instance != null) {
                instance.queue.stop();
            }
            instance = new RequestQueue(context);
        }
        return instance;
    }

    /** Queues request; its listeners are called on the main thread. */
    public <T> Request<T> add(Request<T> request) {
        return queue.add(request);
    }
}
