/*
 * TextView whose constructors each end by applying the light font from AppSettings in bold style,
 * matching the light button and edit text.
 */
package org.beldefen.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.beldefen.Classes.AppSettings;

public class TextViewLight extends TextView {

    public TextViewLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    public TextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TextViewLight(Context context) {
        super(context);

        applyTypeface();
    }

    /**
     * Bold is requested on top of the face; if that face lacks a bold weight, Android draws a
     * synthetic bold.
     */
    public void applyTypeface() {
        setTypeface(AppSettings.fontLight, Typeface.BOLD);
    }
}
