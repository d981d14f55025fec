/*
 * Checked exception with no message that SrtParser throws when subtitle text cannot be parsed.
 */
package tv.wpn.biokoda.android.emitfree.subtitle;

public final class SubtitleFormatException extends Exception {
}
