/*
 * Text view that always reports itself as focused, so a marquee ellipsize can scroll without the
 * view really holding focus.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarQueeText extends AppCompatTextView {
    public MarQueeText(Context context) {
        super(context);
    }

    public MarQueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarQueeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the focus query changes; real focus handling is untouched.
     */
    @Override
    public boolean isFocused(){
        return true;
    }
}
