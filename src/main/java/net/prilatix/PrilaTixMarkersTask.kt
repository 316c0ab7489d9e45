/*
 * Runs one store-marker lookup. On a background thread it waits for the advertising-id lookup and
 * builds the encrypted stores-nearby URL. On the main thread it then queues a GET for that URL,
 * and the response listener turns the reply into markers for callback.
 */
package net.prilatix

import android.content.Context
import android.os.AsyncTask

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import net.prilatix.demo.lib.PrilaTixMarker

class PrilaTixMarkersTask(val prilaTix: PrilaTix, val context: Context, val callback: (location: PrilaTixMarker) -> Unit) : AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String {
        try {
            while (!prilaTix.advertisingIdFetched) {
                Thread.sleep(10)
            }

            return prilaTix.buildStoresNearbyUrl()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A failure while building still leads to a request, sent with an empty URL.
        return ""
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)

        // The first task to get here creates the shared queue; later tasks reuse it, and since
        // this runs on the main thread two tasks cannot both create one.
        val queue = prilaTix.requestQueue ?: Volley.newRequestQueue(context).also { prilaTix.requestQueue = it }

        val request = StringRequest(
            Request.Method.GET,
            result,
            MarkersResponseListener(this),
            MarkersErrorListener(this))

        queue.add(request)
    }
}
