/*
 * Seek bar setting from 320 to 1920 in steps of 16, whose default is the longer side of the
 * default display.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

public class ResolutionPreference
    extends SeekBarPreference
{
    public ResolutionPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();

        // The longer side is chosen whatever the orientation: a 720x1280 display gives a default
        // of 1280 in either rotation.
        if (display.getWidth() > display.getHeight())
        {
            defaultValue = windowManager.getDefaultDisplay().getWidth();
        }
        else
        {
            defaultValue = windowManager.getDefaultDisplay().getHeight();
        }

        maxValue = 1920;
        minValue = 320;
        step = 16;
    }
}
