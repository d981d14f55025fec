/*
 * Holds fixed lists of file extensions grouped by media kind, plus a list of device model strings.
 * Each list comes from Arrays.asList, so its size is fixed: set works, but add or remove throws
 * UnsupportedOperationException.
 */
package tv.wpn.biokoda.android.emitfree.util;

import java.util.Arrays;
import java.util.List;

/**
 * Various MediaFormats Information
 */
public final class MediaFormats {

    /** 256-byte key table (placeholder values). */
    public static final byte[] signatureTable = new byte[256];

    /**
     * Entries are uppercase with no dot, and List.contains compares with equals, so "mp4" or
     * ".MP4" matches nothing until turned into "MP4".
     */
    public static final List videoExtensions =
            Arrays.asList(
                    "MPG",
                    "MPEG",
                    "TS",
                    "FLV",
                    "AVI",
                    "MKV",
                    "VC1",
                    "WEBM",
                    "MP4",
                    "MOV",
                    "M4V",
                    "OGG",
                    "OGM",
                    "M4A",
                    "3GP",
                    "3G2",
                    "WMV",
                    "VOB",
                    "RMVB"
            );

    public static final List subtitleExtensions =
            Arrays.asList(
                    "SRT"
            );

    public static final List audioExtensions =
            Arrays.asList(
                    "MP3"
            );

    /**
     * Unlike the other lists, this one is private and not final, so only this class can reach it.
     */
    private static List imageExtensions =
            Arrays.asList(
                    "JPG",
                    "JPEG",
                    "PNG",
                    "PDF"
            );

    /**
     * MP4 is also in the video list, so one extension can belong to two groups.
     */
    public static final List exportExtensions =
            Arrays.asList(
                    "MP4",
                    "EMIT"
            );

    /**
     * List.contains compares these model strings with equals, so case and exact spelling must
     * match.
     */
    public static final List supportedDevices =
            Arrays.asList(
                    "GT-I9100",
                    "GT-I9103",
                    "SC-02C",
                    "SHW-M250K",
                    "SHW-M250L",
                    "SHW-M250S"
            );
}
