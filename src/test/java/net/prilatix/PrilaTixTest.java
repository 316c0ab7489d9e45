/*
 * Tests PrilaTix through a plain Robolectric host activity, against a local StoreMapServer on port
 * 8090 that setUp starts fresh for each test and tearDown stops. The server gets the same key and
 * IV that initialize receives, and setUp sets a fixed position so the server has coordinates to
 * filter stores by. Each test waits on asynchronous work with await and then checks three things:
 * what the server decrypts from the sent query, what the marker callbacks deliver, and which
 * Intent the host started.
 */
package net.prilatix;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.android.volley.NetworkDispatcher;
import com.squareup.picasso.PicassoProvider;

import net.prilatix.demo.lib.PrilaTixActivity;
import net.prilatix.demo.lib.PrilaTixMarker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import stubs.StoreMapServer;

/** PrilaTix as a host uses it, against the store-map stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrilaTixTest.RecordingWebView.class)
public class PrilaTixTest {
	// "0123456789abcdef" and "fedcba9876543210", as the README's example passes them.
	private static final String KEY = "MDEyMzQ1Njc4OWFiY2RlZg==";
	private static final String IV = "ZmVkY2JhOTg3NjU0MzIxMA==";

	private StoreMapServer stub;
	private Activity host;
	private PrilaTix prilaTix = PrilaTix.Companion.getInstance();

	@Before
	public void setUp() throws Exception {
		// The stores file path is relative, so the tests must run with the working directory at
		// the folder that holds stubs/.
		stub = StoreMapServer.start(8090, KEY, IV, new File("stubs/stores.tsv"));
		host = Robolectric.buildActivity(Activity.class).setup().get();
		// Passing the server's own key and IV lets its parameters method decrypt the query that
		// the library builds.
		prilaTix.initialize(host, "usibus", "usibus-code", KEY, IV);
		// Stores count as near only within 0.1 degrees of this position on both axes, so the
		// marker and link counts depend on it.
		prilaTix.setLocation(50.91, 8.03);
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees port 8090, which the next test's setUp binds again.
		stub.stop();
	}

	/** Records the process-wide debugging switch that a slider sets. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static because the shadowed method is static, so the tests read it through the class.
		 */
		static boolean debugging;

		@Implementation
		public static void setWebContentsDebuggingEnabled(boolean enabled) {
			debugging = enabled;
		}
	}

	/** Runs the main looper in real and looper time until done, at most tries times 0.1 s. */
	private static boolean await(int tries, BooleanSupplier done) throws InterruptedException {
		// done is checked before each round, so an already true condition returns at once; each
		// round advances the looper 50 ms and sleeps 50 ms so network threads can progress, e.g.
		// 100 tries sleep at most about 5 s.
		for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}

	private Intent startedPrilaTixActivity() {
		// Takes the next queued Intent off the host, so a second call sees the following start; if
		// nothing was started, the dereference below throws and the test fails.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(PrilaTixActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void sliderSendsEncryptedParametersAndItsLinkOpensPrilaTixActivity() throws Exception {
		LinearLayout container = new LinearLayout(host);
		prilaTix.addSlider(container);
		// addSlider is expected to put the WebView as the container's first child.
		WebView slider = (WebView) container.getChildAt(0);
		// The host is not a debuggable build.
		assertFalse(RecordingWebView.debugging);
		assertTrue(await(100, () -> shadowOf(slider).getLastLoadedUrl() != null));

		String url = shadowOf(slider).getLastLoadedUrl();
		// Only the part after '?' goes to the server, which returns appId as sent and decrypts the
		// remaining fields from key.
		Map<String, String> sent = stub.parameters(url.substring(url.indexOf('?') + 1));
		assertEquals("usibus", sent.get("appId"));
		assertEquals("usibus-code", sent.get("appCode"));
		assertEquals("50.91", sent.get("latitude"));
		assertEquals("8.03", sent.get("longitude"));
		// userId must equal the id kept under "uuid" in the "net.prilatix" preferences.
		assertEquals(host.getSharedPreferences("net.prilatix", Context.MODE_PRIVATE).getString("uuid", null), sent.get("userId"));

		String page;
		// The page is read with the JDK so that a link can be picked out of its HTML.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The offset 6 skips the six characters of href=" and the link ends at the first
		// quote-bracket, which gives the first store link in the page.
		String link = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">"));
		// True means the client takes the link over itself, here by starting PrilaTixActivity with
		// the link as its url extra.
		assertTrue(shadowOf(slider).getWebViewClient().shouldOverrideUrlLoading(slider, link));
		assertEquals(link, startedPrilaTixActivity().getStringExtra("url"));
	}

	@Test
	public void mapMarkersCallBackOncePerCompleteNearStoreWithItsBitmap() throws Exception {
		// Picasso gets its context from this provider, so it is set up before any image load.
		Robolectric.setupContentProvider(PicassoProvider.class);
		List<PrilaTixMarker> markers = new ArrayList<>();
		prilaTix.getMapMarkers(host, marker -> {
			markers.add(marker);
			return Unit.INSTANCE;
		});
		assertTrue(await(100, () -> markers.size() >= 2));
		// Store 3 lacks its detailsURL and store 4 is far away: neither comes, nor a second call.
		await(10, () -> markers.size() > 2);
		assertEquals(2, markers.size());

		// Callbacks can come in any order, so the markers are sorted by id before being checked.
		markers.sort(Comparator.comparingLong(PrilaTixMarker::getStoreId));
		PrilaTixMarker second = markers.get(1);
		assertEquals(1, markers.get(0).getStoreId());
		assertEquals(2, second.getStoreId());
		assertEquals("http://localhost:8090/stores/2", second.getUrl());
		assertEquals(50.899, second.getLat(), 1e-9);
		// The server sends 32 by 32 images, so this 40 by 24 size comes from the library's own
		// sizing.
		assertEquals(40, second.getBitmap().getWidth());
		assertEquals(24, second.getBitmap().getHeight());

		// Asked again, with the images now cached: no more request threads, and no image target kept.
		long dispatchers = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
		prilaTix.getMapMarkers(host, marker -> {
			markers.add(marker);
			return Unit.INSTANCE;
		});
		assertTrue(await(100, () -> markers.size() >= 4));
		assertEquals(dispatchers, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
		assertTrue(prilaTix.getPrilaTixMarkerImages().isEmpty());
	}

	@Test
	public void handleSelectOpensPrilaTixActivityOnMarkerUrl() {
		// The marker is built by hand, so this test needs no server response; its URL is only
		// passed through.
		PrilaTixMarker marker = new PrilaTixMarker(1, 50.9123, 8.0301,
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "http://localhost:8090/stores/1");
		prilaTix.handleSelect(host, marker);

		// The activity is built from the Intent that the host started, so it reads the same url
		// extra.
		PrilaTixActivity details = Robolectric.buildActivity(PrilaTixActivity.class, startedPrilaTixActivity()).setup().get();
		WebView page = (WebView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(marker.getUrl(), shadowOf(page).getLastLoadedUrl());
	}
}
