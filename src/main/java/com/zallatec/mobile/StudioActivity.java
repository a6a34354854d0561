/*
 * Runs the workshop page in a full-screen WebView and gives it two script bridges: a document
 * bridge for opening and saving device files through the system picker and toggling a fullscreen
 * viewer, and the SQLite gallery. Page requests are answered locally from app assets under one
 * fixed https origin. An opened file is served from memory behind a random token that changes with
 * each file. Saving takes two steps: the bridge stages the text in the cache directory, then
 * onActivityResult copies it into the picked document and deletes the stage. Scripts sent before
 * the page finishes loading are queued, and the picker flag survives recreation so only one picker
 * runs at a time.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONObject;

/** Hosts the workshop page in a WebView and bridges device file access to it. */
public final class StudioActivity extends Activity {
	/**
	 * Fixed origin the page loads from; shouldInterceptRequest gives UpstreamActivity.absent() to
	 * any other scheme, host or method.
	 */
	static final String ORIGIN = "https://zallatec.invalid/";
	/**
	 * Request codes that route picker results in onActivityResult.
	 */
	private static final int OPEN = 101;
	private static final int SAVE = 102;
	/**
	 * 2 MiB cap shared by opened files and grammar exports; GalleryFiles.publish enforces the same
	 * byte limit.
	 */
	static final int GRAMMAR_BYTES = 2 * 1024 * 1024;
	private WebView studio;
	/**
	 * Holds at most one script waiting for the page load; a newer script replaces it.
	 */
	private String queuedAction;
	private boolean pageReady;
	/**
	 * True while a picker launched here is open. It is saved in the instance state so a recreated
	 * activity still refuses a second picker.
	 */
	private boolean pickerActive;
	private GalleryFiles gallery;
	/**
	 * Volatile because onActivityResult writes it on the UI thread while shouldInterceptRequest
	 * reads it on a WebView background thread.
	 */
	private volatile OpenedGrammar openedGrammar;
	private boolean immersiveViewer;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		pickerActive = saved != null && saved.getBoolean("pickerActive");
		FrameLayout root = new FrameLayout(this);
		studio = new WebView(this);
		root.addView(studio);
		studio.setBackgroundColor(0xFF101B1C);
		// On API 35 and later the root is padded by the system bars, cutout and keyboard, and the
		// insets are consumed, so the WebView is laid out inside them.
		if (Build.VERSION.SDK_INT >= 35) {
			root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
					Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
							| WindowInsets.Type.displayCutout()
							| WindowInsets.Type.ime());
					view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
					return WindowInsets.CONSUMED;
				}
			});
		}
		// On API 30 to 34 only the keyboard is handled: after each layout, the WebView's bottom
		// padding becomes the part of it that the keyboard covers.
		if (Build.VERSION.SDK_INT >= 30 && Build.VERSION.SDK_INT < 35) {
			studio.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					WindowInsets insets = studio.getRootWindowInsets();
					if (insets == null) return;
					int occluded = 0;
					if (insets.isVisible(WindowInsets.Type.ime())) {
						int[] rootLocation = new int[2];
						int[] studioLocation = new int[2];
						studio.getRootView().getLocationOnScreen(rootLocation);
						studio.getLocationOnScreen(studioLocation);
						// Example: a root at y 0 with height 2400 and a keyboard inset of 900
						// gives bottom 1500. A WebView at y 100 with height 2300 then has 100 +
						// 2300 - 1500 = 900 occluded, clamped to between 0 and its height.
						int bottom = rootLocation[1] + studio.getRootView().getHeight() -
								insets.getInsets(WindowInsets.Type.ime()).bottom;
						occluded = Math.max(0, Math.min(studio.getHeight(),
								studioLocation[1] + studio.getHeight() - bottom));
					}
					// Padding is set only when it changes, because setPadding triggers another
					// layout, which runs this listener again.
					if (studio.getPaddingBottom() != occluded) {
						studio.setPadding(studio.getPaddingLeft(), studio.getPaddingTop(),
								studio.getPaddingRight(), occluded);
					}
				}
			});
		}
		studio.getSettings().setJavaScriptEnabled(true);
		studio.getSettings().setDomStorageEnabled(true);
		studio.getSettings().setUseWideViewPort(true);
		studio.getSettings().setAllowFileAccess(false);
		studio.getSettings().setAllowContentAccess(false);
		studio.setWebChromeClient(new WebChromeClient());
		studio.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Blocks every navigation away from the loaded page.
				return true;
			}

			@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				// Only GET requests for the fixed https host are answered; everything else gets
				// the absent response.
				if (!"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
						|| !"zallatec.invalid".equals(uri.getAuthority()))
					return UpstreamActivity.absent();
				String path = uri.getPath();
				if ("/opened-grammar.p3d".equals(path)) {
					OpenedGrammar opened = openedGrammar;
					// The opened file is served only when the query token matches the current
					// OpenedGrammar, with no-store so the page never gets a cached earlier file.
					if (opened != null && opened.token.equals(uri.getQueryParameter("token")))
						return new WebResourceResponse("text/plain", "UTF-8", 200, "OK",
								Collections.singletonMap("Cache-Control", "no-store"),
								new ByteArrayInputStream(opened.source));
					return UpstreamActivity.absent();
				}
				// Assets are limited to the page and the modules directory. Paths containing .. or
				// a backslash are refused before the leading slash is stripped for the asset
				// lookup.
				if (path == null || (!"/workshop.html".equals(path) && !path.startsWith("/modules/")) ||
						path.contains("..") || path.contains("\\"))
					return UpstreamActivity.absent();
				try { return new WebResourceResponse(UpstreamActivity.mime(path), null,
						getAssets().open(path.substring(1))); }
				catch (IOException ignoredMissingOptionalAsset) { return UpstreamActivity.absent(); }
			}

			@Override public void onPageFinished(WebView view, String url) {
				// Marks the page as loaded and runs the one queued script, such as an open result
				// that arrived during loading.
				pageReady = true;
				if (queuedAction != null) {evaluate(queuedAction); queuedAction = null;}
			}
		});
		// GalleryFiles reads this activity's launching intent in its constructor.
		studio.addJavascriptInterface(new DocumentPicker(), "MobileFiles");
		gallery = new GalleryFiles(this);
		studio.addJavascriptInterface(gallery, "GalleryFiles");
		setContentView(root);
		studio.loadUrl(ORIGIN + "workshop.html");
	}

	private static final class OpenedGrammar {
		/**
		 * A fresh random token for each opened file; it goes into the URL handed to the page and
		 * must match when the page fetches it.
		 */
		final String token = UUID.randomUUID().toString();
		final byte[] source;
		OpenedGrammar(byte[] source) {this.source = source;}
	}

	/**
	 * Reads the whole stream and fails as soon as the total would exceed limit. With a 2097152
	 * limit, a 2097152-byte file passes and one byte more fails. A null stream becomes an
	 * IOException so callers report it like any other read failure.
	 */
	static byte[] readAtMost(InputStream input, int limit) throws IOException {
		if (input == null) throw new IOException("Document provider did not open the file.");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int read;
		while ((read = input.read(buffer)) != -1) {
			if (output.size() + read > limit) throw new IOException("File is too large.");
			output.write(buffer, 0, read);
		}
		return output.toByteArray();
	}

	private static String quoted(String value) {
		// JSON quoting produces a string literal that is spliced into a script. U+2028 and U+2029
		// are escaped as well, because JSON allows them raw but older JavaScript treats them as
		// line terminators inside strings.
		return JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

	/**
	 * Runs the script at once if the page has loaded; otherwise keeps it for onPageFinished,
	 * replacing any script already queued.
	 */
	private void evaluate(String script) {
		if (pageReady) studio.evaluateJavascript(script, null);
		else queuedAction = script;
	}

	private void notice(String message) {
		evaluate("window.fileNotice(" + quoted(message) + ")");
	}

	/** App-private staging file for a pending export. */
	private File stagedDocument() {
		// Every export uses the same path, so a new save overwrites any stage left behind.
		return new File(getCacheDir(), "pending-export.utf8");
	}

	private void launchPicker(Intent intent, int requestCode) {
		try {
			// Set before launching so that further open or save requests are ignored until
			// onActivityResult clears it; it is reset when no picker app exists.
			pickerActive = true;
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException unavailable) {
			pickerActive = false;
			notice("No system document picker is available.");
		}
	}

	/** Hides or shows the system bars for the fullscreen viewer. */
	private void applyViewerFullscreen(boolean fullscreen) {
		immersiveViewer = fullscreen;
		// API 30 and later use the insets controller, where a swipe reveals the bars briefly.
		// Older versions fall back to system UI flags, where 0 restores the bars.
		if (Build.VERSION.SDK_INT >= 30) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (controller == null) return;
			if (fullscreen) {
				controller.setSystemBarsBehavior(
						WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
			} else controller.show(WindowInsets.Type.systemBars());
			return;
		}
		int flags = fullscreen ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	@Override public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// While the viewer is still fullscreen, immersive mode is reapplied whenever the window
		// regains focus.
		if (focused && immersiveViewer) applyViewerFullscreen(true);
	}

	@Override protected void onPause() {
		// Foreground changes are reported to the page only after it has loaded.
		if (pageReady) studio.evaluateJavascript("window.mobileForeground(false)", null);
		studio.onPause();
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		studio.onResume();
		if (pageReady) studio.evaluateJavascript("window.mobileForeground(true)", null);
	}

	private String displayName(Uri uri) {
		try (Cursor cursor = getContentResolver().query(uri,
				new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			// Falls back to Imported.p3d when the provider gives no cursor, no row or a null name,
			// or throws.
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
		} catch (RuntimeException ignored) {}
		return "Imported.p3d";
	}

	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		// Results for other request codes are ignored and leave pickerActive untouched.
		if (request != OPEN && request != SAVE) return;
		pickerActive = false;
		try {
			// A cancelled picker returns here; the finally block still deletes the staged export
			// for SAVE.
			if (result != RESULT_OK || data == null || data.getData() == null) return;
			Uri uri = data.getData();
			if (request == OPEN) {
				try (InputStream input = getContentResolver().openInputStream(uri)) {
					// Replacing openedGrammar retires the previous token, so the older URL stops
					// resolving.
					OpenedGrammar next = new OpenedGrammar(readAtMost(input, GRAMMAR_BYTES));
					openedGrammar = next;
					evaluate("window.openDeviceGrammar(" + quoted(displayName(uri)) + ","
							+ quoted("/opened-grammar.p3d?token=" + next.token) + ")");
				}
			} else {
				try (InputStream input = new FileInputStream(stagedDocument());
					 OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
					if (output == null) throw new IOException("The document provider did not open the destination.");
					byte[] buffer = new byte[32768];
					int read;
					while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
				}
				notice("Saved " + displayName(uri));
			}
		} catch (IOException | RuntimeException failure) {
			notice("File operation failed: " + failure.getMessage());
		} finally {
			// The stage is removed whether the copy succeeded, failed or was cancelled.
			if (request == SAVE) stagedDocument().delete();
		}
	}

	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("pickerActive", pickerActive);
	}

	@Override public void onBackPressed() {
		// The page handles back first; the default behaviour runs only when it declines.
		studio.evaluateJavascript("window.mobileBack ? window.mobileBack() : false", new ValueCallback<String>() {
			// evaluateJavascript reports the result as JSON text, so a handled press arrives as
			// the string true; any other value, including false from a missing handler, runs the
			// default.
			@Override public void onReceiveValue(String value) {if (!"true".equals(value)) StudioActivity.super.onBackPressed();}
		});
	}

	@Override protected void onDestroy() {
		// The bridges are removed and the WebView destroyed before the gallery database closes.
		studio.removeJavascriptInterface("MobileFiles");
		studio.removeJavascriptInterface("GalleryFiles");
		studio.destroy();
		gallery.close();
		super.onDestroy();
	}

	/** JavaScript bridge exposed to the page as MobileFiles. */
	public final class DocumentPicker {
		/**
		 * Bridge methods run on a WebView thread, so each one posts its UI work to the main thread
		 * with runOnUiThread.
		 */
		@JavascriptInterface public void setViewerFullscreen(final boolean fullscreen) {
			runOnUiThread(new Runnable() {@Override public void run() {applyViewerFullscreen(fullscreen);}});
		}

		@JavascriptInterface public void openUpstream(final String section) {
			// A section for which UpstreamActivity.startPage returns null is ignored and nothing
			// starts.
			if (UpstreamActivity.startPage(section) == null) return;
			runOnUiThread(new Runnable() {@Override public void run() {
				startActivity(new Intent(StudioActivity.this, UpstreamActivity.class)
						.putExtra("section", section));
			}});
		}

		@JavascriptInterface public void openGrammar() {
			runOnUiThread(new Runnable() {@Override public void run() {
				// Checked on the UI thread, where pickerActive is written; the request is dropped
				// while a picker is already open.
				if (pickerActive) return;
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
						.addCategory(Intent.CATEGORY_OPENABLE);
				launchPicker(intent, OPEN);
			}});
		}

		@JavascriptInterface public void saveDocument(String name, String content, String kind) {
			// Calls with a null name or content, or with a kind other than grammar or mesh, are
			// dropped without notice.
			if (name == null || content == null
					|| (!"grammar".equals(kind) && !"mesh".equals(kind))) return;
			runOnUiThread(new Runnable() {@Override public void run() {
				if (pickerActive) return;
				byte[] text = content.getBytes(StandardCharsets.UTF_8);
				// Limits are in UTF-8 bytes: 2 MiB for grammars and 16 MiB for meshes, so 3 MiB of
				// mesh text is staged but 3 MiB of grammar text is refused.
				if (text.length > ("grammar".equals(kind) ? GRAMMAR_BYTES : 16 * 1024 * 1024)) {
					notice("This export exceeds the file size limit.");
					return;
				}
				// The content exists only in this call, so it is staged before the picker opens;
				// onActivityResult later copies this file into the chosen document.
				try (FileOutputStream staged = new FileOutputStream(stagedDocument())) {
					staged.write(text);
				} catch (IOException failure) {
					notice("Could not prepare the file for saving.");
					return;
				}
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain")
						.addCategory(Intent.CATEGORY_OPENABLE);
				// The page's name is only the suggested title; the user can change it in the
				// picker.
				intent.putExtra(Intent.EXTRA_TITLE, name);
				launchPicker(intent, SAVE);
			}});
		}
	}
}
