/*
 * Seek bar setting from 320 to 1920 in steps of 16, whose default is half the longer side of the
 * default display.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

public class ResolutionPreference3G
    extends SeekBarPreference
{
    public ResolutionPreference3G(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();

        // A 720x1280 display gives 640 in either rotation; integer division drops the half on an
        // odd side.
        if (display.getWidth() > display.getHeight())
        {
            defaultValue = windowManager.getDefaultDisplay().getWidth() / 2;
        }
        else
        {
            defaultValue = windowManager.getDefaultDisplay().getHeight() / 2;
        }

        maxValue = 1920;
        minValue = 320;
        step = 16;
    }
}
