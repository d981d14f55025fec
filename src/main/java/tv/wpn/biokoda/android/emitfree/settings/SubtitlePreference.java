/*
 * Seek bar setting from 18 to 30 in steps of 1, defaulting to 22, so the slider position is the
 * value minus 18.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.util.AttributeSet;

public class SubtitlePreference
    extends SeekBarPreference
{

    public SubtitlePreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        defaultValue = 22;
        maxValue = 30;
        minValue = 18;
        step = 1;
    }
}
