/*
 * Dialog setting that shows a message, a large value label and a seek bar, and stores an int.
 * Subclasses set minValue, maxValue, step and defaultValue in their constructors. A stored value
 * and a slider position are linked by value = position * step + minValue. onCreateDialogView loads
 * the stored value and turns it into a position, and onBindDialogView sizes the bar and turns the
 * position back into a value. onProgressChanged tracks touches, and onDialogClosed persists the
 * value and then calls the onDialogResult hook.
 */
package tv.wpn.biokoda.android.emitfree.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * SeekBar dialog preference.
 */

public class SeekBarPreference
    extends DialogPreference
    implements SeekBar.OnSeekBarChangeListener
{
    /** Maximal value. */
    protected int maxValue;
    /** Minimal value. */
    protected int minValue;
    /** Step between values. */
    protected int step;
    /** Default value. */
    protected int defaultValue;

    private Context context;
    private String dialogMessage, suffix;
    private SeekBar seekBar;
    private TextView messageView;
    /**
     * Holds a slider position between onCreateDialogView and onBindDialogView, and a real setting
     * value at all other times.
     */
    private volatile int currentValue;
    private TextView valueView;

    private String valueText;

    public SeekBarPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        minValue = 0;
        step = 1;
        currentValue = 0;
        valueText = "";

        this.context = context;

        // Both texts come from android: XML attributes of the preference and may be null.
        dialogMessage =
            attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");

        suffix = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    }

    /**
     * Updates displayed value on the dialog.
     *
     * @param makeValueFromCurrent
     *            True to calculate actual value from current. False if it is already calculated.
     */
    private void updateValue(final boolean makeValueFromCurrent)
    {
        if (makeValueFromCurrent)
        {
            // With min 50 and step 50, position 19 becomes 19*50+50 = 1000.
            currentValue = currentValue * step + minValue;
        }

        valueText = String.valueOf(currentValue);

        if (suffix == null)
        {
            valueView.setText(valueText);
        }
        else
        {
            valueView.setText(valueText.concat(suffix));
        }
    }

    /**
     * Called after the dialog closes and any value is persisted; subclasses override it to react
     * to the result.
     */
    protected void onDialogResult(final boolean positive)
    {
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);

        // The maximum is the number of steps; with min 50, max 6000 and step 50 it is 119.
        seekBar.setMax((maxValue - minValue) / step);

        // This label is replaced by updateValue below, which also applies step.
        valueText = String.valueOf(currentValue + minValue);

        if (suffix == null)
        {
            valueView.setText(valueText);
        }
        else
        {
            valueView.setText(valueText.concat(suffix));
        }

        // setProgress reports to onProgressChanged with fromTouch false, which returns early, so
        // currentValue is still the position here.
        seekBar.setProgress(currentValue);
        // Turns the position back into the setting value: position 19 becomes 1000 again.
        updateValue(true);
    }

    @Override
    protected View onCreateDialogView()
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        messageView = new TextView(context);

        if (dialogMessage != null)
        {
            messageView.setText(dialogMessage);
        }

        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        layout.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

        // Without persistence, currentValue keeps what onSetInitialValue or the last dialog left.
        if (shouldPersist())
        {
            currentValue = getPersistedInt(defaultValue);
        }

        // convert the stored value into a seek bar position
        currentValue -= minValue;
        // Integer division snaps to the step grid: with min 320 and step 16, a stored 1080 becomes
        // position 47 and is shown again as 1072.
        currentValue /= step;

        return layout;
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult && shouldPersist())
        {
            // currentValue is a real value here, not a position, because onBindDialogView
            // converted it back.
            persistInt(currentValue);
        }

        onDialogResult(positiveResult);
    }

    @Override
    public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch)
    {
        // The change listener receives the slider position; a false result leaves the value
        // unchanged.
        if (callChangeListener(value))
        {
            // Changes made in code, such as setProgress in onBindDialogView, are ignored so they
            // do not overwrite currentValue.
            if (!fromTouch)
            {
                return;
            }

            // Converts the touched position into a value; updateValue(false) then only refreshes
            // the label.
            currentValue = step * value + minValue;

            updateValue(false);
        }

    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
    {
        super.onSetInitialValue(restoreValue, defaultValue);

        // On restore, the stored int is read with the subclass default as fallback. The
        // defaultValue parameter is used only when not restoring, and it must be an Integer.
        if (restoreValue)
        {
            if (shouldPersist())
            {
                currentValue = getPersistedInt(this.defaultValue);
            }
            else
            {
                currentValue = minValue;
            }
        }
        else
        {
            currentValue = (Integer) defaultValue;
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seek)
    {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seek)
    {
    }
}
