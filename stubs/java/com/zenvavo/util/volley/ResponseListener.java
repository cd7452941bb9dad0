/*
 * Stand-in for the maker's Volley helper (com.zenvavo.util.volley), which no registry serves and
 * which is not to be had: one listener for both outcomes of a Volley request.
 */
package com.zenvavo.util.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Pass the same instance as a request's listener and error listener: a response arrives as
 * onResponse(response, null), a failure as onResponse(null, error).
 */
public abstract class ResponseListener<T> implements Response.Listener<T>, Response.ErrorListener {

    public abstract void onResponse(T response, VolleyError error);

    @Override
    public final void onResponse(T response) {
        onResponse(response, null);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        onResponse(null, error);
    }
}
