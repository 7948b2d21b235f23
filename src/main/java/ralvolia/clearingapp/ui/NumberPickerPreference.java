/*
 * Shows an integer setting as a NumberPicker inside a preference dialog. The constructor reads the
 * bounds and fallback value from XML attributes. Each time the dialog opens, a new picker is
 * built, starting at the persisted value. A confirmed choice is passed to the change listener and
 * then persisted when the preference persists at all.
 */
package ralvolia.clearingapp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class NumberPickerPreference extends DialogPreference
{
    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        // The min defaults to 1, the max to 40 and the default value to 1.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference);
        minValue = a.getInt(R.styleable.NumberPickerPreference_minValue, 1);
        maxValue = a.getInt(R.styleable.NumberPickerPreference_maxValue, 40);
        defaultValue = a.getInt(R.styleable.NumberPickerPreference_defValue, 1);
        a.recycle();
    }


    private int minValue;
    private int maxValue;
    private int defaultValue;
    private NumberPicker picker;
    private Context      context;


    /**
     * Replaces the picker field on each call, so onDialogClosed reads the most recently shown
     * picker. setBackground needs API 16, hence the fallback to setBackgroundResource.
     */
    public NumberPicker generateNumberPicker(){
        FormatUtils.log(false, "NumberPickerPreference", "generateNumberPicker");
        picker = new NumberPicker(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            picker.setBackground(getContext().getResources().getDrawable(R.drawable.wheel_bg));
        else
			//noinspection deprecation
			picker.setBackgroundResource(R.drawable.wheel_bg);

        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);

        int persistedValue = getPersistedInt(defaultValue);
        picker.setValue(persistedValue);

        return picker;
    }


    @Override
    protected View onCreateDialogView()
    {
        return generateNumberPicker();
    }



    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if(positiveResult)
        {
            // picker was built in onCreateDialogView, which runs before the dialog can close.
            int value = picker.getValue();
            FormatUtils.log(false, "NumberPickerPreference", "NumberPickerValue : " + value);

            try {
                // The listener's boolean result is ignored, so persistence does not depend on it.
                callChangeListener(value);
                if(shouldPersist()){
                    persistInt(value);
                }
            } catch (Exception exception) {
                FormatUtils.logError(false, "NumberPickerPreference", "shouldPersist exception: " + exception.toString());
            }
        }

        super.onDialogClosed(positiveResult);
    }
}
