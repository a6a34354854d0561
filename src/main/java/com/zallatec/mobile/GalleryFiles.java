/*
 * Stores grammar cards in one SQLite table and exposes them to page JavaScript. Each row holds an
 * id, a version counter, a JSON metadata string and the source as a UTF-8 blob. publish validates
 * a JSON entry and writes it with a version check, list returns every stored metadata object, and
 * get joins one entry's metadata back with its source. The constructor takes a gallery id from the
 * launching intent, and initialId hands it out once. Every bridge method reports failure as a JSON
 * object with an error field instead of throwing.
 */
package com.zallatec.mobile;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** SQLite-backed gallery exposed to the WebView as a JavaScript interface. */
public final class GalleryFiles extends SQLiteOpenHelper {
	/**
	 * Gallery id requested by the launching intent, or empty when absent or invalid; the first
	 * initialId call clears it.
	 */
	private String initial;

	GalleryFiles(Activity activity) {
		super(activity.getApplicationContext(), "grammar-gallery.db", null, 1);
		String requested = activity.getIntent().getStringExtra("gallery");
		initial = validId(requested) ? requested : "";
	}

	private static boolean validId(String id) {
		// matches() requires the whole string to fit. It accepts either user- followed by exactly
		// 36 lowercase hex digits or dashes, the length of a dashed UUID, or one of three prefixes
		// followed by 1 to 90 lowercase letters, digits or dashes.
		return id != null && id.matches("(user-[a-f0-9-]{36}|(workshop|native|vehicle)-[a-z0-9-]{1,90})");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE cards (id TEXT PRIMARY KEY, version INTEGER NOT NULL, meta TEXT NOT NULL, source BLOB NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Synchronized because bridge calls arrive on a WebView thread. The read-and-clear lets the
	 * intent id be used only once, so any later call returns an empty string.
	 */
	@JavascriptInterface
	public synchronized String initialId() {
		String id = initial;
		initial = "";
		return id;
	}

	@JavascriptInterface
	public String list() {
		JSONArray cards = new JSONArray();
		// One malformed stored meta string aborts the whole list with an error object rather than
		// returning a partial array.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT meta FROM cards", null)) {
			while (cursor.moveToNext()) cards.put(new JSONObject(cursor.getString(0)));
			return cards.toString();
		} catch (Exception error) {
			return "{\"error\":\"Could not read the gallery.\"}";
		}
	}

	@JavascriptInterface
	public String get(String id) {
		if (!validId(id)) return "null";
		SQLiteDatabase db = getReadableDatabase();
		// The source is read in 64 KiB chunks inside one transaction so that every
		// chunk comes from the same committed snapshot.
		db.beginTransactionNonExclusive();
		try (Cursor cursor = db.rawQuery(
				"SELECT meta,length(source) FROM cards WHERE id=?", new String[]{id})) {
			if (!cursor.moveToFirst()) return "null";
			JSONObject meta = new JSONObject(cursor.getString(0));
			int length = cursor.getInt(1);
			ByteArrayOutputStream source = new ByteArrayOutputStream(length);
			// substr on a blob counts bytes from 1, hence offset + 1. A 150000-byte source is read
			// at offsets 0, 65536 and 131072, and the last chunk holds 18928 bytes.
			for (int offset = 0; offset < length; offset += 65536) {
				try (Cursor chunk = db.rawQuery(
						"SELECT substr(source,?,65536) FROM cards WHERE id=?",
						new String[]{Integer.toString(offset + 1), id})) {
					// A missing row means the entry disappeared during the read; throwing sends
					// control to the generic error reply.
					if (!chunk.moveToFirst()) throw new IllegalStateException();
					byte[] bytes = chunk.getBlob(0);
					source.write(bytes, 0, bytes.length);
				}
			}
			meta.put("source", new String(source.toByteArray(), StandardCharsets.UTF_8));
			db.setTransactionSuccessful();
			return meta.toString();
		} catch (Exception error) {
			return "{\"error\":\"Could not open this grammar.\"}";
		} finally {
			db.endTransaction();
		}
	}

	@JavascriptInterface
	public String publish(String raw) {
		try {
			JSONObject meta = new JSONObject(raw);
			String id = meta.getString("id");
			String name = meta.getString("name");
			String mode = meta.getString("mode");
			String image = meta.getString("image");
			int version = meta.getInt("version");
			byte[] source = meta.getString("source").getBytes(StandardCharsets.UTF_8);
			// Only user- ids can be published. The name must be non-blank and at most 96
			// characters, the source at most 2 MiB after UTF-8 encoding, and the image a WebP data
			// URL of at most 700000 characters.
			if (!validId(id) || !id.startsWith("user-") || name.trim().isEmpty()
					|| name.length() > 96 || version < 1 || source.length > StudioActivity.GRAMMAR_BYTES
					|| image.length() > 700000 || !image.startsWith("data:image/webp;base64,")
					|| !("workshop".equals(mode) || "native".equals(mode) || "vehicle".equals(mode))) {
				return "{\"error\":\"Invalid gallery entry.\"}";
			}
			// The source lives only in the blob column, so the meta string returned by list stays
			// small.
			meta.remove("source");
			ContentValues values = new ContentValues();
			values.put("id", id);
			values.put("version", version);
			values.put("meta", meta.toString());
			values.put("source", source);
			SQLiteDatabase db = getWritableDatabase();
			boolean changed;
			// Version 1 creates the row, and insertWithOnConflict returns -1 when the id already
			// exists. Any later version updates only a row still at the previous version, so
			// publishing version 3 succeeds only over a stored version 2, and an out-of-date copy
			// cannot overwrite newer work.
			if (version == 1) {
				changed = db.insertWithOnConflict("cards", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
			} else {
				changed = db.update("cards", values, "id=? AND version=?",
						new String[]{id, Integer.toString(version - 1)}) == 1;
			}
			return changed ? "{}" : "{\"error\":\"This entry was updated elsewhere. Reopen it from the gallery.\"}";
		} catch (Exception error) {
			return "{\"error\":\"Could not publish. Check available storage.\"}";
		}
	}
}
