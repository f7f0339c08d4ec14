/*
 * TabLayout that spreads its tabs evenly by setting the minimum tab width, through reflection, to
 * an equal share of its measured width.
 */
package tw.org.zalbeto.app.android.netreg.Model;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

public class CustomTabLayout extends TabLayout {
    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //讓 Tabs 的 Item 平均分配：
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            // With no tabs there is nothing to divide by.
            if (this.getTabCount() == 0)
                return;

            Field field = TabLayout.class.getDeclaredField("mTabMinWidth");
            field.setAccessible(true);
            // For example, 1080 px over 4 tabs gives a minimum of 270 px per tab.
            field.set(this, (int) ((float) getMeasuredWidth() / (float) getTabCount()));

        } catch (Exception e) {
            // If the private field is absent or inaccessible, the trace is printed and the default
            // width remains.
            e.printStackTrace();
        }
    }
}
