/*
 * Text view that is given the platform sans-serif face at normal weight, the same face
 * MyTextView_Roboto_Regular sets, applied after the layout's attributes are read.
 */
package customfonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * SF Pro Display has no Android font: the platform's sans-serif stands in.
 */
public class TextViewSFProDisplayRegular extends TextView {

    public TextViewSFProDisplayRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
