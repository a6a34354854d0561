/*
 * Publishes, lists, opens and picks gallery entries through the GalleryFiles object that a
 * launched StudioActivity registers on its WebView, so each test drives the same bridge the page
 * calls. Each test launches its own activity with launch, builds entry JSON with entry, and
 * compares the bridge's string answers: "{}" when publish succeeds, an error JSON when it is
 * refused, and "null" when get has no entry to return.
 */
package com.zallatec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the gallery jobs through the GalleryFiles bridge of a launched StudioActivity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFilesTest {
	/**
	 * A user-prefixed id that publish accepts; the refusals test shows that an id such as
	 * workshop-box is refused.
	 */
	private static final String ID = "user-0123abcd-0123-4567-89ab-0123456789ab";
	private static final String IMAGE = "data:image/webp;base64,UklGRg==";
	/**
	 * The answer publish gives when the version is not exactly one above the stored one, as
	 * versionReplacesOnlyTheOneBefore traces.
	 */
	private static final String UPDATED = "{\"error\":\"This entry was updated elsewhere. Reopen it from the gallery.\"}";
	private static final String INVALID = "{\"error\":\"Invalid gallery entry.\"}";

	/**
	 * Passes requested as the gallery extra (null means none) and takes the bridge from the
	 * WebView that StudioActivityTest.webView finds.
	 */
	private GalleryFiles launch(String requested) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudioActivity.class).putExtra("gallery", requested);
		StudioActivity activity = Robolectric.buildActivity(StudioActivity.class, intent).setup().get();
		return (GalleryFiles) shadowOf(StudioActivityTest.webView(activity)).getJavascriptInterface("GalleryFiles");
	}

	/**
	 * Serializes the six fields that publish reads into one JSON string.
	 */
	private static String entry(String id, String name, String mode, String image, int version, String source)
			throws JSONException {
		return new JSONObject().put("id", id).put("name", name).put("mode", mode).put("image", image)
				.put("version", version).put("source", source).toString();
	}

	@Test public void publishedEntryIsListedAndOpensWithItsWholeSource() throws JSONException {
		GalleryFiles gallery = launch(null);
		// Nine chars per copy gives 63,000 chars, or 84,000 UTF-8 bytes with the ü and ✓. The test
		// then checks that all of it comes back from get while list leaves the source out.
		String source = String.join("", Collections.nCopies(7000, "Würfel ✓ "));
		assertEquals("{}", gallery.publish(entry(ID, "Würfel", "native", IMAGE, 1, source)));
		JSONArray cards = new JSONArray(gallery.list());
		assertEquals(1, cards.length());
		assertEquals("Würfel", cards.getJSONObject(0).getString("name"));
		assertFalse(cards.getJSONObject(0).has("source"));
		JSONObject opened = new JSONObject(gallery.get(ID));
		assertEquals(source, opened.getString("source"));
		assertEquals(1, opened.getInt("version"));
	}

	/**
	 * Trace: v1 is stored; v1 again and v3 are refused; v2 is stored; a second v2 is refused. So
	 * get still holds "box 2" and not "stale".
	 */
	@Test public void versionReplacesOnlyTheOneBefore() throws JSONException {
		GalleryFiles gallery = launch(null);
		assertEquals("{}", gallery.publish(entry(ID, "Box", "workshop", IMAGE, 1, "box")));
		assertEquals(UPDATED, gallery.publish(entry(ID, "Box", "workshop", IMAGE, 1, "other")));
		assertEquals(UPDATED, gallery.publish(entry(ID, "Box", "workshop", IMAGE, 3, "later")));
		assertEquals("{}", gallery.publish(entry(ID, "Box", "workshop", IMAGE, 2, "box 2")));
		assertEquals(UPDATED, gallery.publish(entry(ID, "Box", "workshop", IMAGE, 2, "stale")));
		assertEquals("box 2", new JSONObject(gallery.get(ID)).getString("source"));
	}

	@Test public void entryChecksRefuseBadEntries() throws JSONException {
		GalleryFiles gallery = launch(null);
		assertEquals(INVALID, gallery.publish(entry("workshop-box", "Box", "workshop", IMAGE, 1, "")));
		assertEquals(INVALID, gallery.publish(entry(ID, " ", "workshop", IMAGE, 1, "")));
		assertEquals(INVALID, gallery.publish(entry(ID, String.join("", Collections.nCopies(97, "n")),
				"workshop", IMAGE, 1, "")));
		assertEquals(INVALID, gallery.publish(entry(ID, "Box", "garden", IMAGE, 1, "")));
		assertEquals(INVALID, gallery.publish(entry(ID, "Box", "workshop", "data:image/png;base64,iVBO", 1, "")));
		assertEquals(INVALID, gallery.publish(entry(ID, "Box", "workshop", IMAGE, 0, "")));
		// Unparsable JSON is reported as a storage failure, not as an invalid entry, and the empty
		// list afterwards shows that none of the refused entries was stored.
		assertEquals("{\"error\":\"Could not publish. Check available storage.\"}", gallery.publish("{\"id\":"));
		assertEquals("[]", gallery.list());
	}

	@Test public void getAnswersNullForUnknownAndInvalidIds() {
		GalleryFiles gallery = launch(null);
		assertEquals("null", gallery.get(ID));
		// An id with a path step is answered "null" just like an unknown one.
		assertEquals("null", gallery.get("user-../cards"));
	}

	/**
	 * The intent id is handed out once and later calls get "". An id with a capital and a space
	 * gives "" from the start.
	 */
	@Test public void initialIdGivesAValidIntentIdOnce() {
		GalleryFiles gallery = launch("vehicle-rover-2");
		assertEquals("vehicle-rover-2", gallery.initialId());
		assertEquals("", gallery.initialId());
		assertEquals("", launch("Vehicle rover").initialId());
	}
}
