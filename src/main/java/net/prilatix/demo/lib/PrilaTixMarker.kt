package net.prilatix.demo.lib

import android.graphics.Bitmap

/**
 * A store ready for the host's map: its position, its loaded image, and the details page that
 * PrilaTix.handleSelect opens.
 */
class PrilaTixMarker(val storeId: Long, val lat: Double, val lng: Double, val bitmap: Bitmap, val url: String)
