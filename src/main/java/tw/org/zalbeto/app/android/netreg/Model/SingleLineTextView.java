/*
 * Single-line text view with an end ellipsis that shrinks its text size one pixel at a time when
 * the text does not fit. Each constructor forces a single line and end truncation. onMeasure then
 * checks the last line for an ellipsis and tries a smaller size.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 強制單行顯示，並帶省略號
 */
public class SingleLineTextView extends TextView {

    public SingleLineTextView(Context context) {
        super(context);
        this.setSingleLine();
        this.setEllipsize(TextUtils.TruncateAt.END);

    }

    public SingleLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setSingleLine();
        this.setEllipsize(TextUtils.TruncateAt.END);
    }

    public SingleLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setSingleLine();
        this.setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // With single line set, the last line is the only line, so its ellipsis count
                // shows whether the text was cut.
                int ellipsisCount = layout.getEllipsisCount(lines - 1);
                if (ellipsisCount > 0) {
                    float textSize = getTextSize();
                    String text = getText().toString();
                    // Shrinking stops at 1 px, so a size below 2 px is left as it is.
                    if (textSize - 1 >= 1) {
                        // 字体大小减1像素
                        // Each shrink is one pixel and persists; 42 px becomes 41 px.
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                        /**
                         * 循环测量，直到不出现省略号为止
                         * 可以考虑使用二分法来加快测量
                         */
                        measure(widthMeasureSpec, heightMeasureSpec);
                        // If the smaller size still ellipsizes, the size from before this step is
                        // restored and measured again. A one-pixel shrink is therefore kept only
                        // when it lets the text fit.
                        Layout shrunk = getLayout();
                        if (shrunk != null && shrunk.getLineCount() > 0
                                && shrunk.getEllipsisCount(shrunk.getLineCount() - 1) > 0) {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                    }
                }
            }
        }
    }
}
