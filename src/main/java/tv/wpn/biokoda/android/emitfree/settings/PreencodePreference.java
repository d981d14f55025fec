/*
 * Seek bar setting from 50 to 6000 in steps of 50, defaulting to 1000, which gives 120 slider
 * positions.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.util.AttributeSet;

public class PreencodePreference
    extends SeekBarPreference
{
    public PreencodePreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        defaultValue = 1000;
        maxValue = 6000;
        minValue = 50;
        step = 50;
    }
}
