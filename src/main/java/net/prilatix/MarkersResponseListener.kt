package net.prilatix

import android.util.Log

import com.android.volley.Response
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import net.prilatix.demo.lib.PrilaTixLocation

internal class MarkersResponseListener(val task: PrilaTixMarkersTask) : Response.Listener<String> {

    override fun onResponse(response: String?) {
        try {
            val json = Gson().fromJson(response.toString(), Array<PrilaTixLocation>::class.java)

            for (location in json.toList()) {
                val url = location.detailsURL ?: continue
                val storeId = location.storeId ?: continue
                val lat = location.address?.latitude ?: continue
                val lng = location.address?.longitude ?: continue

                val target = MarkerImageTarget(lng, lat, storeId, url, location, this)

                val metrics = task.context.getResources().displayMetrics
                val density = metrics.density

                val image = Picasso.get().load(location.storeImage).resize((location.storeImageWidth * density).toInt(), (location.storeImageHeight * density).toInt())
                // Keep a strong reference so the target is not collected before the image loads. It
                // is put before into(), which calls the target back at once for a cached image.
                task.prilaTix.prilaTixMarkerImages.put(target, location)
                image.into(target)
            }
        } catch (e: Exception) {
            Log.e(task.prilaTix.TAG, "Exception parsing locations")

            e.message?.let { Log.d(task.prilaTix.TAG, it) }
        }
    }
}
