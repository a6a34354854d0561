/*
 * Drives StudioActivity under Robolectric the way its page and the system document picker would.
 * Resource requests go straight to the WebView client's shouldInterceptRequest through fetch,
 * bridge calls go through the MobileFiles object, and picker results are fed back with
 * receiveResult. What the activity tells the page is read as the last JavaScript the shadow
 * WebView evaluated, and it only appears once pageLoaded has reported the page finished. A test
 * that recreates the activity must call bind again to reach the new activity, WebView and bridge.
 */
package com.zallatec.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs each job of StudioActivity as the page and the system picker would. */
@RunWith(RobolectricTestRunner.class)
public class StudioActivityTest {
	/**
	 * Loaded URLs are compared against this, so it must match the origin both activities load
	 * from.
	 */
	static final String ORIGIN = "https://zallatec.invalid/";
	private ActivityController<StudioActivity> controller;
	private StudioActivity activity;
	private WebView studio;
	private StudioActivity.DocumentPicker files;

	@Before public void launch() {
		controller = Robolectric.buildActivity(StudioActivity.class).setup();
		bind();
	}

	/**
	 * Rereads all three from the controller; after recreate the old references point at the
	 * destroyed activity.
	 */
	private void bind() {
		activity = controller.get();
		studio = webView(activity);
		files = (StudioActivity.DocumentPicker) shadowOf(studio).getJavascriptInterface("MobileFiles");
	}

	/** The WebView an activity shows inside its root layout. */
	static WebView webView(Activity activity) {
		// StudioActivity wraps its WebView in a layout, while UpstreamActivity sets the WebView
		// itself as content, so both shapes are handled here.
		ViewGroup content = activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		return root instanceof WebView ? (WebView) root : (WebView) root.getChildAt(0);
	}

	static WebResourceResponse fetch(WebView view, final String method, final String url) {
		// Only the URL and the method matter to the request filters; the other getters return
		// fixed values.
		return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
			@Override public Uri getUrl() {return Uri.parse(url);}
			@Override public boolean isForMainFrame() {return true;}
			@Override public boolean isRedirect() {return false;}
			@Override public boolean hasGesture() {return false;}
			@Override public String getMethod() {return method;}
			@Override public Map<String, String> getRequestHeaders() {return Collections.emptyMap();}
		});
	}

	static String body(WebResourceResponse response) throws IOException {
		// An absent() response has an empty stream, so this yields "".
		return new String(response.getData().readAllBytes(), UTF_8);
	}

	private void pageLoaded() {
		// Stands in for the real page load; the activity sends the page nothing before this, as
		// foregroundChangesReachOnlyALoadedPage checks.
		shadowOf(studio).getWebViewClient().onPageFinished(studio, ORIGIN + "workshop.html");
	}

	private String told() {
		// This is null when nothing has been evaluated yet.
		return shadowOf(studio).getLastEvaluatedJavascript();
	}

	private Intent picker() {
		// This consumes the pending started-for-result intent, so each picker launch can be taken
		// only once.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** Plays the picker handing back a file with these bytes. */
	private void pick(Intent picker, byte[] content) throws IOException {
		File picked = File.createTempFile("picked", ".p3d");
		picked.deleteOnExit();
		Files.write(picked.toPath(), content);
		// The result hands back a file: Uri to a temporary file, as a picker would hand back a
		// content Uri.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
	}

	private String openedUrl() {
		// This expects the URL as JSON-escaped "\/opened-grammar.p3d?token=…", with a 36-char
		// token of hex digits and dashes. It returns the URL without the escaping backslash,
		// joined to ORIGIN.
		Matcher url = Pattern.compile("window\\.openDeviceGrammar\\(\".*\",\"\\\\/(opened-grammar\\.p3d\\?token=[0-9a-f-]{36})\"\\)")
				.matcher(told());
		assertTrue(told(), url.matches());
		return ORIGIN + url.group(1);
	}

	private File stage() {
		// The file where saveDocument stages the text until the picker result arrives.
		return new File(activity.getCacheDir(), "pending-export.utf8");
	}

	@Test public void launchLoadsTheWorkshopWithBothBridges() {
		assertEquals(ORIGIN + "workshop.html", shadowOf(studio).getLastLoadedUrl());
		assertNotNull(files);
		assertTrue(shadowOf(studio).getJavascriptInterface("GalleryFiles") instanceof GalleryFiles);
	}

	@Test public void pageFilesComeFromAssetsAndAllElseIsAbsent() throws IOException {
		WebResourceResponse page = fetch(studio, "GET", ORIGIN + "workshop.html");
		assertEquals("text/html", page.getMimeType());
		assertTrue(body(page).contains("modules/workshop.js"));
		WebResourceResponse script = fetch(studio, "GET", ORIGIN + "modules/workshop.js");
		assertEquals("text/javascript", script.getMimeType());
		assertTrue(body(script).contains("window.mobileBack"));
		// Each of these is refused: another host, http, POST, the upstream folder, a ".." step, an
		// encoded backslash (%5C, which getPath decodes), and a missing asset that ends in the
		// IOException branch.
		for (String[] refused : new String[][]{{"GET", "https://other.invalid/workshop.html"},
				{"GET", "http://zallatec.invalid/workshop.html"}, {"POST", ORIGIN + "workshop.html"},
				{"GET", ORIGIN + "upstream/guide.html"}, {"GET", ORIGIN + "modules/../workshop.html"},
				{"GET", ORIGIN + "modules/%5Cworkshop.js"}, {"GET", ORIGIN + "modules/missing.js"}}) {
			WebResourceResponse response = fetch(studio, refused[0], refused[1]);
			assertEquals(Arrays.toString(refused), 404, response.getStatusCode());
			assertEquals("", body(response));
		}
	}

	@Test public void openedGrammarIsServedBehindItsTokenUntilTheNextOne() throws IOException {
		pageLoaded();
		files.openGrammar();
		Intent picker = picker();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		pick(picker, "box { size 2 }".getBytes(UTF_8));
		String first = openedUrl();
		WebResourceResponse served = fetch(studio, "GET", first);
		// Because of no-store the WebView does not cache the file, so an old token cannot be
		// answered from a cache.
		assertEquals("no-store", served.getResponseHeaders().get("Cache-Control"));
		assertEquals("box { size 2 }", body(served));
		files.openGrammar();
		pick(picker(), "ring".getBytes(UTF_8));
		assertEquals("ring", body(fetch(studio, "GET", openedUrl())));
		// A second pick replaces the first, so the first token now gets 404.
		assertEquals(404, fetch(studio, "GET", first).getStatusCode());
	}

	@Test public void openRefusesLargeFilesIgnoresCancelsAndSecondPickers() throws IOException {
		pageLoaded();
		files.openGrammar();
		Intent picker = picker();
		// A second openGrammar while a picker is pending starts nothing.
		files.openGrammar();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// 2 MiB + 1 = 2,097,153 bytes, one over the limit that produces the notice.
		pick(picker, new byte[2 * 1024 * 1024 + 1]);
		String tooLarge = "window.fileNotice(\"File operation failed: File is too large.\")";
		assertEquals(tooLarge, told());
		files.openGrammar();
		shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
		// A cancel sends no new notice, so the last script is unchanged.
		assertEquals(tooLarge, told());
		files.openGrammar();
		picker();
		// The picker started just before still counts as open after recreation, so the new
		// activity ignores openGrammar.
		controller.recreate();
		bind();
		files.openGrammar();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test public void savedDocumentGetsTheStagedText() throws IOException {
		pageLoaded();
		files.saveDocument("ring.p3d", "ring { r 1 }", "grammar");
		Intent picker = picker();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
		assertEquals("ring.p3d", picker.getStringExtra(Intent.EXTRA_TITLE));
		File document = new File(activity.getFilesDir(), "ring.p3d");
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
		assertEquals("ring { r 1 }", new String(Files.readAllBytes(document.toPath()), UTF_8));
		assertTrue(told(), told().startsWith("window.fileNotice(\"Saved "));
		// The stage is removed once the text has been written to the chosen document.
		assertFalse(stage().exists());
	}

	@Test public void saveLimitsByKindDropsOtherKindsAndDeletesTheStageOnCancel() {
		pageLoaded();
		// 3 MiB of 'a' is 3,145,728 chars, which is too large for the grammar kind but accepted
		// for mesh.
		char[] text = new char[3 * 1024 * 1024];
		Arrays.fill(text, 'a');
		files.saveDocument("big.p3d", new String(text), "grammar");
		assertEquals("window.fileNotice(\"This export exceeds the file size limit.\")", told());
		files.saveDocument("big.obj", new String(text), "image");
		// An unknown kind such as image is dropped without a notice or a picker.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		files.saveDocument("big.obj", new String(text), "mesh");
		Intent picker = picker();
		// The chars are ASCII, so the UTF-8 stage has as many bytes as the text has chars.
		assertEquals(text.length, stage().length());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertFalse(stage().exists());
	}

	private boolean barsShown() {
		// Idles the main looper so that pending inset changes apply before visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars());
	}

	@Test public void fullscreenViewerHidesTheBarsAgainWhenFocusReturns() {
		files.setViewerFullscreen(true);
		// This shows the bars as the system might; regaining focus in fullscreen must hide them
		// again, and outside fullscreen must leave them alone.
		activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
		assertTrue(barsShown());
		activity.onWindowFocusChanged(true);
		assertFalse(barsShown());
		files.setViewerFullscreen(false);
		assertTrue(barsShown());
		activity.onWindowFocusChanged(true);
		assertTrue(barsShown());
	}

	@Test public void upstreamStartsOnlyKnownSections() {
		files.openUpstream("unknown");
		assertNull(shadowOf(activity).getNextStartedActivity());
		files.openUpstream("guide");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpstreamActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("guide", started.getStringExtra("section"));
	}

	@Test public void backIsDecidedByThePage() {
		activity.onBackPressed();
		// The page decides whether back is handled: the callback's "true" keeps the activity and
		// "false" finishes it.
		assertEquals("window.mobileBack ? window.mobileBack() : false", told());
		shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(activity.isFinishing());
	}

	@Test public void foregroundChangesReachOnlyALoadedPage() {
		controller.pause();
		assertNull(told());
		controller.resume();
		pageLoaded();
		controller.pause();
		assertEquals("window.mobileForeground(false)", told());
		controller.resume();
		assertEquals("window.mobileForeground(true)", told());
	}

	@Test public void insetsPadTheRoot() {
		View root = (View) studio.getParent();
		// System bars give top 40 and bottom 60, and the keyboard gives bottom 300.
		root.dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60))
				.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
		assertEquals(40, root.getPaddingTop());
		// The bottom is 300, not 60 and not 360, so the keyboard inset takes the place of the bar
		// inset here instead of adding to it.
		assertEquals(300, root.getPaddingBottom());
	}
}
