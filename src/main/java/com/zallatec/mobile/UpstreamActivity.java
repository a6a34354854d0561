/*
 * Shows the bundled start page of one upstream section, named by the intent extra "section", in a
 * WebView at the same fixed https origin as StudioActivity. Only GET requests for files under
 * /upstream/ are answered from app assets; everything else gets the empty 404 of absent(), which
 * StudioActivity uses too, as it uses mime for the types of its own assets.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

/** Shows an upstream section's start page from the app's assets. */
public final class UpstreamActivity extends Activity {
	private WebView upstream;

	/** The response for anything not served: status 404 with an empty body. */
	static WebResourceResponse absent() {
		return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
				Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
	}

	/** The content type of an asset path by its extension; unknown extensions are binary. */
	static String mime(String path) {
		if (path.endsWith(".html")) return "text/html";
		if (path.endsWith(".js")) return "text/javascript";
		return "application/octet-stream";
	}

	/** The asset path of a section's start page, or null for an unknown or null section. */
	static String startPage(String section) {
		return "guide".equals(section) ? "upstream/guide.html" : null;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		String page = startPage(getIntent().getStringExtra("section"));
		// Without a known section there is nothing to show.
		if (page == null) {
			finish();
			return;
		}
		upstream = new WebView(this);
		upstream.setWebViewClient(new WebViewClient() {
			@Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				String path = uri.getPath();
				// The same refusals as StudioActivity: other methods, schemes and hosts, paths
				// outside /upstream/, .. and backslashes all get the absent response.
				if (!"GET".equals(request.getMethod()) || !"https".equals(uri.getScheme())
						|| !"zallatec.invalid".equals(uri.getAuthority()) || path == null
						|| !path.startsWith("/upstream/") || path.contains("..") || path.contains("\\"))
					return absent();
				try { return new WebResourceResponse(mime(path), null, getAssets().open(path.substring(1))); }
				catch (IOException missingAsset) { return absent(); }
			}
		});
		setContentView(upstream);
		upstream.loadUrl(StudioActivity.ORIGIN + page);
	}

	@Override protected void onDestroy() {
		if (upstream != null) upstream.destroy();
		super.onDestroy();
	}
}
