/*
 * Behaves as a plain HorizontalScrollView. It keeps the two XML-inflation constructors, calls
 * adjustLayout after every layout pass and passes scroll changes to the superclass. adjustLayout
 * and setScrollStateListener have empty bodies, and ScrollStateListener declares no methods.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CEHorizontalScrollView extends HorizontalScrollView {
    public interface ScrollStateListener {

    }
    public CEHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CEHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void adjustLayout() {
    }

    public void setScrollStateListener(ScrollStateListener listener) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        adjustLayout();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
