/*
 * Text view for layouts that sets the platform sans-serif-light face after inflation, so it
 * replaces any typeface chosen by the layout's attributes.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Roboto Light: Android's sans-serif-light.
 */
public class MyTextView_Roboto_Light extends TextView {

    public MyTextView_Roboto_Light(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }
}
