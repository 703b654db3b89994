/*
 * Stand-in: takes the place of the Volley jar's own Volley class, which lacks the
 * newRequestQueue(Context, String) that the app calls. It builds the queue from the jar's classes.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    /**
     * A started queue with a disk cache at cacheDir under the app's cache folder.
     */
    public static RequestQueue newRequestQueue(Context context, String cacheDir) {

        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheDir)),
                new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
