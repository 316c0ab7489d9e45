/*
 * Holds the SDK's process-wide state and builds its requests. initialize() stores the app
 * credentials and AES key material, starts an asynchronous advertising-id lookup and loads or
 * creates a persistent fallback id; addSlider and getMapMarkers throw if it has not run. Sliders
 * and marker lookups each start a background task that polls advertisingIdFetched every 10 ms and
 * then builds a URL. In that URL every parameter except appId is AES-encrypted into one key
 * parameter, which carries the location from setLocation and a user id. Slider WebViews send link
 * taps to PrilaTixActivity, as handleSelect does for map markers.
 */
package net.prilatix

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import androidx.core.view.children

import com.android.volley.RequestQueue
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.squareup.picasso.Target

import java.net.URLEncoder
import java.util.HashMap
import java.util.UUID

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import net.prilatix.demo.lib.PrilaTixActivity
import net.prilatix.demo.lib.PrilaTixLocation
import net.prilatix.demo.lib.PrilaTixMarker

class PrilaTix private constructor() {

    companion object {
        /**
         * The private constructor leaves this as the only instance.
         */
        val instance = PrilaTix()
    }

    /**
     * Sent as prilaTixVersion in both request URLs.
     */
    val VERSION = "1.0.0"
    var appId = ""
    var appCode = ""
    /**
     * AESKey and AESIV are Base64 text, decoded again on every encryption; they must decode to a
     * valid AES key length and a 16-byte IV, or cipher.init throws and the calling task ends up
     * with an empty URL.
     */
    var AESKey = ""
    var AESIV = ""
    /**
     * Fallback user id, filled by initialize from preferences.
     */
    var uuid = ""

    val TAG = "net.PrilaTix"
    // -Dprilatix.server points the SDK at another service, such as the stand-in in stubs/.
    val baseurl = System.getProperty("prilatix.server", "https://api.storemaps.example/")
    val slider = "webview/GetStoreSwiperApp"
    val storesNearby = "api/public/GetStoresNearbyApp"

    /**
     * MarkersResponseListener adds an entry for each image request, and MarkerImageTarget removes
     * it when the load succeeds or fails.
     */
    val prilaTixMarkerImages = HashMap<Target, PrilaTixLocation>()
    // One request queue for every markers request, made by the first.
    internal var requestQueue: RequestQueue? = null
    /**
     * Only the setLocation overloads write these three fields, and each overload clears the other
     * form, so at most one form is ever set; with neither set, both URLs send zero coordinates.
     */
    private var longitude: Double? = null
    private var latitude: Double? = null
    private var currentLocation: String? = null
    private var initWasCalled: Boolean = false

    var advertisingId: AdvertisingIdClient.Info? = null
    /**
     * Written on the main thread in the lookup's onPostExecute and polled from background threads;
     * volatile makes the write visible, and advertisingId is assigned just before it, so a thread
     * that reads true also sees the result, which may be null.
     */
    @Volatile var advertisingIdFetched: Boolean = false

    fun initialize(context: Context,  appId: String, appCode: String, aesKey: String, aesIV: String) {
        this.appId = appId
        this.appCode = appCode
        this.AESKey = aesKey
        this.AESIV = aesIV

        // Returns at once; the flag turns true later, after the lookup finishes on a background
        // thread.
        fetchAdvertisingId(context)

        uuid = createFallbackUUID(context)

        // Set last, after the credentials and uuid are in place.
        initWasCalled = true
    }

    /**
     * Coordinates replace any text location; setLocation(52.5, 13.4) later gives
     * "&longitude=13.4&latitude=52.5".
     */
    fun setLocation(lat: Double, lng: Double) {
        this.currentLocation = null
        this.latitude = lat
        this.longitude = lng
    }

    /**
     * The text position is appended unencoded as the location parameter and clears any
     * coordinates, so the URLs fall back to zero coordinates.
     */
    fun setLocation(position: String) {
        this.currentLocation = position
        latitude = null
        longitude = null
    }

    /**
     * Unwraps ContextWrapper layers through baseContext until it reaches an Activity; a chain that
     * ends without one returns null.
     */
    fun activity(context: Context): Activity? {
        var context: Context? = context
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }

        return null
    }

    /**
     * Keeps one random id under "uuid" in the private net.prilatix preferences. apply() updates
     * the in-memory preferences at once, so later calls return the same id even before the disk
     * write completes.
     */
    fun createFallbackUUID(context: Context): String {
        val prefs = context.getSharedPreferences("net.prilatix", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        var uuid = prefs.getString("uuid", null)
        if (uuid != null) {
            return uuid
        }

        uuid = UUID.randomUUID().toString()
        editor.putString("uuid", uuid)
        editor.apply()

        return uuid
    }

    /**
     * A lookup that throws is printed and yields null, but the flag is still set, so waiting tasks
     * go on and the URLs use uuid as the user id.
     */
    private fun fetchAdvertisingId(context: Context) {
        class AdvertisingIdTask(context: Context) : AsyncTask<Void, Void, AdvertisingIdClient.Info?>() {
            private val context: Context = context

            override fun doInBackground(vararg params: Void?): AdvertisingIdClient.Info? {
                try {
                    return AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return null
            }

            protected override fun onPostExecute(result: AdvertisingIdClient.Info?) {
                super.onPostExecute(result)

                advertisingId = result
                advertisingIdFetched = true
            }
        }

        AdvertisingIdTask(context).execute()
    }

    @JvmOverloads
    fun addSlider(toContainer: LinearLayout, height: Int = 0) {
        if (!initWasCalled) throw Exception("Using PrilaTix without call to init is not allowed.")

        val webView = WebView(toContainer.context)
        webView.getSettings().setJavaScriptEnabled(true)

        // Only a debuggable build of the host opens its web contents to debugging tools.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (toContainer.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        webView.setBackgroundColor(Color.TRANSPARENT)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Height is in dp and converted with the screen density, so 100 at density 2.0 gives 200
        // px; zero or negative fills the container.
        if (height > 0) {
            webView.setLayoutParams(LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (height * toContainer.context.resources.displayMetrics.density).toInt()
            ))
        } else {
            webView.setLayoutParams(layoutParams)
        }

        // Returning true keeps the WebView on the slider page; the tapped URL opens in
        // PrilaTixActivity instead.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                handleSelect(toContainer.context, url)

                return true
            }
        })

        // Removes every view in the container, not only earlier sliders, so after this the WebView
        // is its only child.
        removeSlider(toContainer)
        toContainer.addView(webView)

        // The wait loop blocks, so the URL is built off the main thread, and loadUrl runs in
        // onPostExecute on the main thread. If building throws, the WebView is given an empty URL.
        class Task(webView: WebView) : AsyncTask<Void?, Void?, String>() {
            private val webView: WebView = webView

            override fun doInBackground(vararg params: Void?): String {
                try {
                    // Wait until the advertising id lookup has finished.
                    while (!advertisingIdFetched) {
                        Thread.sleep(10)
                    }

                    return buildSliderUrl()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return ""
            }

            override fun onPostExecute(result: String) {
                super.onPostExecute(result)

                webView.loadUrl(result)
            }
        }

        Task(webView).execute()
    }

    /**
     * Rebuilds and reloads the URL for each WebView child, which applies a location set after
     * addSlider; other children are skipped, and there is no init check here.
     */
    fun reloadSlider(inContainer: LinearLayout) {
        for (child in inContainer.children) {
            if (child !is WebView)
                continue

            class Task(webView: WebView) : AsyncTask<Void, Void, String>() {

                private val webView: WebView = webView

                override fun doInBackground(vararg params: Void?): String {
                    try {
                        while (!advertisingIdFetched) {
                            Thread.sleep(10)
                        }

                        return buildSliderUrl()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return ""
                }

                override fun onPostExecute(result: String) {
                    super.onPostExecute(result)

                    webView.loadUrl(result)
                }
            }

            Task(child).execute()
        }
    }

    fun removeSlider(fromContainer: LinearLayout) {
        fromContainer.removeAllViews()
    }

    /**
     * A null context is only logged, before the init check runs. Otherwise each call starts its
     * own task, and callback runs once for each store whose image loads.
     */
    fun getMapMarkers(context: Context?, callback: (location: PrilaTixMarker) -> Unit) {
        if (context == null) {
            Log.e(TAG, "called getMapMarkers without valid context")
            return
        }

        if (!initWasCalled) throw Exception("Using PrilaTix without call to init is not allowed.")

        val task = PrilaTixMarkersTask(this, context, callback)

        task.execute()
    }

    /**
     * Passes the marker's url to PrilaTixActivity as the "url" extra; if no Activity lies behind
     * context, nothing starts.
     */
    fun handleSelect(context: Context?, location: PrilaTixMarker) {
        val  activity = context?.let { activity(it) }
        val intent = Intent(context, PrilaTixActivity::class.java)

        intent.putExtra("url", location.url)
        activity?.startActivity(intent)
    }

    /**
     * Used for links tapped inside a slider; behaves like the public overload, but takes the raw
     * URL.
     */
    private fun handleSelect(context: Context?, url: String) {
        val  activity = context?.let { activity(it) }
        val intent = Intent(context, PrilaTixActivity::class.java)

        intent.putExtra("url", url)
        activity?.startActivity(intent)
    }

    /**
     * Uses the same parameter rules as buildSliderUrl and adds isMap=true on a different path.
     */
    fun buildStoresNearbyUrl(): String {
        val base = baseurl + storesNearby + "?appId=" + appId

        // All parameters except appId are sent encrypted in the key parameter.
        var parameters = "&appCode=" + appCode
        if (longitude != null && latitude != null) {
            parameters += "&longitude=" + longitude + "&latitude=" + latitude
        } else {
            parameters += "&longitude=0&latitude=0"
        }

        if (currentLocation != null) {
            parameters += "&location=" + currentLocation
        }

        parameters += "&isMap=true&os=android&osversion=" + Build.VERSION.SDK_INT + "&prilaTixVersion=" + VERSION + "&embedded=true"
        val advertisingId = advertisingId
        // A user id is chosen as follows: when the lookup failed or limit-ad-tracking is on, it is
        // uuid; when tracking is allowed, it is the advertising id, and it is left out if that id
        // is null.
        if (advertisingId != null) {
            parameters += "&isLimitAdTrackingEnabled=" + advertisingId.isLimitAdTrackingEnabled()

            if (advertisingId.isLimitAdTrackingEnabled()) {
                parameters += "&userId=" + uuid
            } else {
                if (advertisingId.id != null) {
                    parameters += "&userId=" + advertisingId.id
                }
            }
        } else {
            parameters += "&userId=" + uuid
        }

        return base + "&key=" + encryptParameters(parameters)
    }

    /**
     * Base64.DEFAULT wraps its output with newlines, which are stripped. URL encoding then escapes
     * +, / and =, so the ciphertext travels as a single query value.
     */
    private fun encryptParameters(params: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        val key = SecretKeySpec(Base64.decode(AESKey, Base64.DEFAULT), "AES")
        val iv = IvParameterSpec(Base64.decode(AESIV, Base64.DEFAULT))
        cipher.init(Cipher.ENCRYPT_MODE, key, iv)

        return URLEncoder.encode(Base64.encodeToString(cipher.doFinal(params.toByteArray()), Base64.DEFAULT).replace("\n", ""), "UTF-8")
    }

    /**
     * Applies the same location and user-id rules as buildStoresNearbyUrl, without isMap.
     */
    private fun buildSliderUrl(): String {
        val base = baseurl + slider + "?appId=" + appId

        var parameters = "&appCode=" + appCode
        if (longitude != null && latitude != null) {
            parameters += "&longitude=" + longitude + "&latitude=" + latitude
        } else {
            parameters += "&longitude=0&latitude=0"
        }

        if (currentLocation != null) {
            parameters += "&location=" + currentLocation
        }

        parameters += "&os=android&osversion=" + Build.VERSION.SDK_INT + "&prilaTixVersion=" + VERSION + "&embedded=true"
        val advertisingId = advertisingId
        if (advertisingId != null) {
            parameters += "&isLimitAdTrackingEnabled=" + advertisingId.isLimitAdTrackingEnabled()

            if (advertisingId.isLimitAdTrackingEnabled()) {
                parameters += "&userId=" + uuid
            } else {
                if (advertisingId.id != null) {
                    parameters += "&userId=" + advertisingId.id
                }
            }
        } else {
            parameters += "&userId=" + uuid
        }

        return base + "&key=" + encryptParameters(parameters)
    }
}
