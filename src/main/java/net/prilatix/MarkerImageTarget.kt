/*
 * Acts as a Picasso target for one store image. When the bitmap loads, it builds a marker from the
 * store id, coordinates, bitmap and url and passes it to the markers task's callback. It then
 * removes itself from the shared map that keeps pending targets reachable, and a failed load only
 * does that removal.
 */
package net.prilatix

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import net.prilatix.demo.lib.PrilaTixLocation
import net.prilatix.demo.lib.PrilaTixMarker

internal class MarkerImageTarget(val lng: Double, val lat: Double, val storeId: Long, val url: String, val location: PrilaTixLocation, val listener: MarkersResponseListener) :
    Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        if (bitmap == null)
            return

        listener.task.callback(PrilaTixMarker(storeId, lat, lng, bitmap, url))
        listener.task.prilaTix.prilaTixMarkerImages.remove(this)
    }

    override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: Drawable?) {
        listener.task.prilaTix.prilaTixMarkerImages.remove(this)
    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
