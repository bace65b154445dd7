/*
 * EditText whose three constructors each finish by applying the light font from AppSettings with a
 * bold style, so the font is set from creation rather than per layout.
 */
package org.beldefen.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import org.beldefen.Classes.AppSettings;

public class EditTextLight extends EditText {

    public EditTextLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    public EditTextLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public EditTextLight(Context context) {
        super(context);

        applyTypeface();
    }

    /**
     * If the shared font is still null when this runs, Android falls back to its default face in
     * bold.
     */
    public void applyTypeface() {
        setTypeface(AppSettings.fontLight, Typeface.BOLD);
    }
}
