package net.prilatix.demo.lib

/**
 * A store as GetStoresNearbyApp lists it; Gson fills it. A missing field stays null, and
 * MarkersResponseListener skips that store.
 */
class PrilaTixLocation {
    var storeId: Long? = null
    var detailsURL: String? = null
    var storeImage: String? = null
    var storeImageWidth: Int = 0
    var storeImageHeight: Int = 0
    var address: Address? = null

    class Address {
        var latitude: Double? = null
        var longitude: Double? = null
    }
}
