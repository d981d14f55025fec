/*
 * Seek bar setting from 50 to 6000 in steps of 50 with default 1000; a confirmed dialog also sets
 * the "profile" preference to "54".
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ProfilePreference
    extends SeekBarPreference
{
    public ProfilePreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        defaultValue = 1000;
        maxValue = 6000;
        minValue = 50;
        step = 50;
    }

    @Override
    protected final void onDialogResult(final boolean positive)
    {
        super.onDialogResult(positive);

        if (positive)
        {
            // Both the stored string and the on-screen ListPreference are updated, so the list
            // shows the new value at once. The key "profile" must name a ListPreference in the
            // same preference screen.
            SharedPreferences.Editor editor = getEditor();
            editor.putString("profile", String.valueOf(54));
            editor.commit();

            ((ListPreference) getPreferenceManager().findPreference("profile")).setValue(String.valueOf(54));
        }
    }
}
