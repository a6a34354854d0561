/*
 * Launches UpstreamActivity with a section extra, as StudioActivity's openUpstream sends it, and
 * checks what it loads and serves by reusing StudioActivityTest's fetch, body and webView helpers.
 * A known section must load and serve its bundled start page while other paths, hosts and methods
 * get 404; an unknown section must finish at once.
 */
package com.zallatec.mobile;

import static com.zallatec.mobile.StudioActivityTest.ORIGIN;
import static com.zallatec.mobile.StudioActivityTest.body;
import static com.zallatec.mobile.StudioActivityTest.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts UpstreamActivity as StudioActivity's openUpstream does. */
@RunWith(RobolectricTestRunner.class)
public class UpstreamActivityTest {
	private UpstreamActivity start(String section) {
		return Robolectric.buildActivity(UpstreamActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UpstreamActivity.class).putExtra("section", section)).setup().get();
	}

	@Test public void guideShowsItsBundledStartPage() throws IOException {
		UpstreamActivity activity = start("guide");
		assertFalse(activity.isFinishing());
		WebView upstream = StudioActivityTest.webView(activity);
		assertEquals(ORIGIN + "upstream/guide.html", shadowOf(upstream).getLastLoadedUrl());
		assertTrue(body(fetch(upstream, "GET", ORIGIN + "upstream/guide.html")).contains("Publish"));
		// Each of these is refused: a page outside /upstream/, a ".." step, an encoded backslash
		// path (getPath decodes %5C, so both the ".." and backslash checks catch it), and a host
		// other than the fixed one.
		for (String refused : new String[]{ORIGIN + "workshop.html", ORIGIN + "upstream/../workshop.html",
				ORIGIN + "upstream/%5C..%5Cworkshop.html", "https://other.invalid/upstream/guide.html"})
			assertEquals(refused, 404, fetch(upstream, "GET", refused).getStatusCode());
		assertEquals(404, fetch(upstream, "POST", ORIGIN + "upstream/guide.html").getStatusCode());
	}

	@Test public void unknownSectionFinishes() {
		// A null extra gives the same null start page and so finishes in the same way.
		assertTrue(start("unknown").isFinishing());
	}
}
