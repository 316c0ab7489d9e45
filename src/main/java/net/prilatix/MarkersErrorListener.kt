/*
 * Handles Volley errors for the markers request by logging a fixed error line, then the error's
 * message at debug level when there is one.
 */
package net.prilatix

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError

internal class MarkersErrorListener(val task: PrilaTixMarkersTask) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        Log.e(task.prilaTix.TAG, "Error getting locations")

        error?.message?.let { Log.d(task.prilaTix.TAG, it) }
    }
}
