/*
 * Supplies charset choices for subtitle decoding and reads the stored subtitle encoding
 * preference. The display-name and charset-name arrays are filled lazily on first request from the
 * runtime's available charsets, in that map's key order, and entry i of one matches entry i of the
 * other. getSubtitleEncoding reads the "subtitle_encoding" default preference and falls back to
 * the default charset name.
 */
package tv.wpn.biokoda.android.emitfree.subtitle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

public final class CharsetOptions {
	private static CharSequence[] displayNames = null;
	private static CharSequence[] charsetNames = null;
	private static CharSequence defaultCharset = null;

	public final static String getSubtitleEncoding(final Activity context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("subtitle_encoding", CharsetOptions.getDefaultCharsetName());
	}

	public final static CharSequence[] getDisplayNames() {
		CharsetOptions.loadCharsets();
		return displayNames;
	}

	public final static CharSequence[] getCharsetNames() {
		CharsetOptions.loadCharsets();
		return charsetNames;
	}

	public final static String getDefaultCharsetName() {
		// Before loadCharsets has run, or if no available charset name equals the platform
		// default, this uses the platform default's name directly.
		return CharsetOptions.defaultCharset == null ? Charset.defaultCharset().name() : defaultCharset.toString();
	}

	private final static void loadCharsets() {
		// Both arrays are filled together, so a null in either one means the charsets have not
		// been loaded yet.
		if (CharsetOptions.displayNames != null && CharsetOptions.charsetNames != null) {
			return;
		}

		final Map<String, Charset> sets = Charset.availableCharsets();
		final Iterator<String> names = sets.keySet().iterator();
		CharsetOptions.displayNames = new CharSequence[sets.size()];
		CharsetOptions.charsetNames = new CharSequence[sets.size()];
		int i = 0;
		final String platformDefault = Charset.defaultCharset().name();
		while (names.hasNext()) {
			final String charsetName = names.next();

			if (charsetName.equals(platformDefault)) {
				CharsetOptions.defaultCharset = charsetName;
			}

			final Charset charset = Charset.forName(charsetName);
			CharsetOptions.displayNames[i] = charset.displayName();
			CharsetOptions.charsetNames[i++] = charsetName;
		}
	}
}
