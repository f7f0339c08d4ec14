/*
 * First-run guide opened by KmuhActivity while the regAutoSave preference is unset. It inflates a
 * single guide page into a ViewPager and ties one indicator dot in the layout to each page. It
 * tracks the current page by disabling that page's dot. Pressing next saves the auto-save toggle
 * as Y or N under regAutoSave in the USERDATA preferences and closes the screen, so KmuhActivity
 * no longer opens it.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class M00_I01_FirstTimeRun extends ActivityParent implements View.OnClickListener,ViewPager.OnPageChangeListener
{

    private ViewPager guidePager;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Page views in order; the adapter and initDots both size themselves from this list, which
     * holds one page.
     */
    private List pageViews;
    private Button nextButton;
    private ToggleButton autoSaveToggle;
    private int currentPage;
    private ImageView[] dots;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m00_i01_first_time_run);

        View v = this.getLayoutInflater().inflate(R.layout.m00_i01_first_time_run_01, null);

        pageViews = new ArrayList();
        pageViews.add(v);
        pagerAdapter = new GuidePagerAdapter();
        guidePager = (ViewPager)findViewById(R.id.p_m00i01_guidepage);
        guidePager.setAdapter(pagerAdapter);
        guidePager.setOnPageChangeListener(this);

        // The next button and toggle live in the inflated page, so they are found through v rather
        // than the activity layout.
        nextButton = (Button)v.findViewById(R.id.btn_m00i01_next_page);
        nextButton.setOnClickListener(this);
        autoSaveToggle = (ToggleButton)v.findViewById(R.id.btn_m00i01_autosaveregrecord);

        initDots();
    }

    private void initDots()
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        // One dot per page, taken from the first children of the ll layout and tagged with its
        // page index. A disabled dot marks the current page, so page 0 starts disabled.
        dots = new ImageView[pageViews.size()];

        for (int i = 0; i < pageViews.size(); i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);//設置位置tag，方便取出與當前位置對應
        }

        currentPage = 0;
        dots[currentPage].setEnabled(false);//選中狀態
    }

    private class GuidePagerAdapter extends PagerAdapter
    {
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) pageViews.get(arg1));
        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        /**
         * Adds the stored view and returns that same view as the page key, which is why
         * isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView((View) pageViews.get(arg1), 0);
            return pageViews.get(arg1);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public void startUpdate(View arg0) {
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0)
    {
        selectDot(arg0);
    }

    private void selectDot(int position)
    {
        // Ignores positions outside 0 to 1 and re-selection of the current page; otherwise it
        // disables the new dot and re-enables the old one.
        if(position<0 || position>1
                || currentPage==position)
        {
            return;
        }

        dots[position].setEnabled(false);//選中位置
        dots[currentPage].setEnabled(true);//取消原位置

        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {

    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            // Only the next button has a case; dot clicks also reach this method and do nothing.
            case R.id.btn_m00i01_next_page:
                saveAutoSaveAndFinish();
                break;
        }
    }

    private void saveAutoSaveAndFinish()
    {
        SharedPreferences settings = getSharedPreferences("USERDATA", 0);
        SharedPreferences.Editor userInfo = settings.edit();
        Log.i("EE","btnAutoSaveRegRecord.isChecked() = "+autoSaveToggle.isChecked());
        userInfo.putString("regAutoSave",(autoSaveToggle.isChecked()?"Y":"N"));
        // commit writes synchronously, so the value is stored before the screen finishes and is
        // there for KmuhActivity's next onCreate.
        userInfo.commit();
        finish();
    }



}
