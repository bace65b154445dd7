/*
 * TextView that differs from the light variants only in its font: each constructor applies
 * AppSettings.fontBold in bold style after superclass setup.
 */
package org.beldefen.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.beldefen.Classes.AppSettings;

public class TextViewBold extends TextView {

    public TextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public TextViewBold(Context context) {
        super(context);

        applyTypeface();
    }

    /**
     * AppSettings.fontBold is read only here, so it must be loaded before these views are created,
     * and later changes need another call.
     */
    public void applyTypeface() {
        setTypeface(AppSettings.fontBold, Typeface.BOLD);
    }
}
