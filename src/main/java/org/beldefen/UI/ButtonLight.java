/*
 * Button whose every constructor, after the superclass sets it up, applies the light font held
 * statically in AppSettings in bold style, so inflated and code-built buttons match.
 */
package org.beldefen.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import org.beldefen.Classes.AppSettings;

public class ButtonLight extends Button {

    public ButtonLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    public ButtonLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public ButtonLight(Context context) {
        super(context);

        applyTypeface();
    }

    /**
     * The static field is read only when this runs, so call it again if AppSettings changes after
     * the view exists.
     */
    public void applyTypeface() {
        setTypeface(AppSettings.fontLight, Typeface.BOLD);
    }
}
