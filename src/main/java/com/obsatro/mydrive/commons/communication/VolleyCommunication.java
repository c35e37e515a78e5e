package com.obsatro.mydrive.commons.communication;

import com.android.volley.RequestQueue;

/**
 * Hands out the app's one Volley request queue.
 */
public interface VolleyCommunication {
    RequestQueue getRequestQueue();
}
