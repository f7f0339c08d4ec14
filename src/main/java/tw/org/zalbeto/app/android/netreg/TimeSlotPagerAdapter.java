/*
 * Pages through prebuilt views, one per time slot, titling each page with its slot time. The times
 * and views lists are parallel by position, the page count comes from times, and each view serves
 * as its own page key.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimeSlotPagerAdapter extends PagerAdapter {
    private Context context;
    private List views;
    private ArrayList times;  //時段 ex:0700 0730

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return times.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = (String)times.get(position);
        // A colon is inserted after the first two characters, so "0730" becomes "07:30"; entries
        // shorter than two characters throw.
        title = title.substring(0, 2) + ":" +
                title.substring(2);
        return "" + title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is returned as the key; isViewFromObject matches it by identity and
        // destroyItem removes it again.
        container.addView((View) views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    /**
     * 初始化 TimeSlotPagerAdapter
     */
    public TimeSlotPagerAdapter(Context context, ArrayList times, List views) {
        this.context = context;
        this.times = times;
        this.views = views;
    }
}
