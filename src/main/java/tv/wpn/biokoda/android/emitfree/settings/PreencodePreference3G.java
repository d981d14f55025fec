/*
 * Seek bar setting from 50 to 4000 in steps of 50, defaulting to 400, which gives 80 slider
 * positions.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.util.AttributeSet;

public class PreencodePreference3G
    extends SeekBarPreference
{
    public PreencodePreference3G(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        defaultValue = 400;
        maxValue = 4000;
        minValue = 50;
        step = 50;
    }
}
