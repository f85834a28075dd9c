// Stand-in for net.margaritov.preference.colorpicker.ColorPickerPreference, which Maven Central
// does not serve; written for this project, not the library. A preference that stores a colour as
// an int; a click opens a dialog with a row of colours and a field for an #AARRGGBB value.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference {

    private static final int[] PRESETS = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
        Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA };

    private int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) { super(context, attrs); }

    public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        pick(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    private void pick(int color) {
        if (!callChangeListener(color)) return;
        value = color;
        persistInt(color);
        notifyChanged();
    }

    /**
     * A click opens an AlertDialog with a row of preset colours and a text field, where the
     * library shows its own colour-picker dialog with a hue and saturation panel; the value is
     * stored only when OK is pressed with text that parses as a colour.
     */
    @Override
    protected void onClick() {
        Context context = getContext();
        final EditText field = new EditText(context);
        field.setText(convertToARGB(value));
        LinearLayout swatches = new LinearLayout(context);
        int size = (int) (28 * context.getResources().getDisplayMetrics().density);
        for (final int color : PRESETS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { field.setText(convertToARGB(color)); }
            });
            swatches.addView(swatch, new LinearLayout.LayoutParams(0, size, 1f));
        }
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(swatches);
        content.addView(field);
        new AlertDialog.Builder(context)
            .setTitle(getTitle())
            .setView(content)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        pick(convertToColorInt(field.getText().toString()));
                    } catch (IllegalArgumentException e) {
                        // not a colour: the stored one stays
                    }
                }
            })
            .show();
    }

    /** The colour as "#AARRGGBB". */
    public static String convertToARGB(int color) {
        return String.format("#%08X", color);
    }

    /** Reads "#RRGGBB" or "#AARRGGBB" (the "#" may be left out). */
    public static int convertToColorInt(String argb) throws IllegalArgumentException {
        return Color.parseColor(argb.startsWith("#") ? argb : "#" + argb);
    }
}
