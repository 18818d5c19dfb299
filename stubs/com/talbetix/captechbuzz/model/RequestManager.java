// Stand-in for RequestManager of the captechbuzz sample module (com.talbetix.captechbuzz.model),
// whose sources are not in the project and which no registry serves: holds the app's Volley
// request queue.
package com.talbetix.captechbuzz.model;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private static RequestQueue mRequestQueue;

    private RequestManager() {
    }

    /** Creates the shared request queue (once). */
    public static synchronized void init(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            throw new IllegalStateException("RequestManager.init was not called");
        }
        return mRequestQueue;
    }
}
