/*
 * Shows a one-page payment notice in a ViewPager and routes the three buttons on that page.
 * onCreate inflates the page once, connects its Back, No and Yes buttons to onClick, and gives the
 * page list to a small adapter that adds and removes those same views. Page-change callbacks go to
 * setCurrentPage, which tracks the selected index for the indicator images. Back and Yes set a
 * result carrying an empty bundle, while No goes through openPaymentMain, which checks the network
 * first.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the payment notice in a ViewPager. Back and Yes return a result to the caller. No opens
 * the payment main screen. All three then close this screen, except No without a network.
 */
public class M11_I07_PayNotice extends ActivityParent implements OnClickListener,OnPageChangeListener
{
private ImageView[] pageIndicators;
private ViewPager pager;
private PayNoticePagerAdapter adapter;
private List<View> pages;
private Button backButton, yesButton, noButton;

private String hospitalHint = null;
 
private int currentPage=0;

// Pager adapter that shows the inflated notice pages
private class PayNoticePagerAdapter extends PagerAdapter
{

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(View v) {
		
	}

	@Override
	public void startUpdate(View v) {
		
	}

	/**
	 * Adds the already inflated view for this position at index 0 and returns that same view as
	 * the key, so isViewFromObject can match it by identity.
	 */
	@Override
	public Object instantiateItem(View v, int position) {   
		((ViewPager)v).addView(pages.get(position), 0); 
		return pages.get(position);
	}

	@Override
	public void destroyItem(View v, int position, Object object) {
		((ViewPager)v).removeView(pages.get(position));   
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		return v==object;
	}

	@Override
	public int getCount() {
		return pages.size();      
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}
	
}

/**
 * Ignores indexes outside 0..1 and repeated selections; otherwise it re-enables the old indicator
 * and disables the new one. With a single page the position is always 0, which equals currentPage,
 * so the guard returns early.
 */
private void setCurrentPage(int page){
	if (page>=0 && page<=1 && currentPage != page) {
		pageIndicators[page].setEnabled(false);
		pageIndicators[currentPage].setEnabled(true);
		currentPage = page;
	}
}

@Override
public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

@Override
public void onPageScrollStateChanged(int state) {}

@Override
public void onPageSelected(int position) {
	setCurrentPage(position);
}

/**
 * Every handled button reaches finish(); No does so only after it starts the payment screen. Unknown
 * ids return without closing.
 */
public void onClick(View v) {
	Bundle bundle = new Bundle();
	Intent intent;
	switch(v.getId()){
	case R.id.btn_m10i07_Back:
		// super.getClass() still gives this activity's runtime class, because getClass is final;
		// the intent only carries the empty bundle back as result data.
		intent = new Intent(M11_I07_PayNotice.this, super.getClass());		
		intent.putExtras(bundle);			
		setResult(RESULT_CANCELED, intent);
		break;
	case R.id.btn_No:
		openPaymentMain();
		// Returns instead of breaking, so the call to finish() is left to openPaymentMain, which
		// skips it when there is no network.
		return;
	case R.id.btn_Yes:			
		FlurryAgent.logEvent("Rule_confirm");
		intent = new Intent(M11_I07_PayNotice.this, super.getClass());		
		intent.putExtras(bundle);			
		setResult(RESULT_OK, intent);
		break;
	default:
		return;
	}
	finish();
}

@Override
public void onCreate(Bundle savedInstanceState) {		
	super.onCreate(savedInstanceState);
	setContentView(R.layout.m11_i07_pay_notice);
	
	adapter = new PayNoticePagerAdapter();
	
	pager = (ViewPager)findViewById(R.id.p_m10i07_guidepage);
	
	pages = new ArrayList<View>();
	
	// Runs once, so pages holds a single view and the three button fields refer to that view's
	// buttons.
	for(int i=0;i<1;i++)
	{			
		View layout01 = getLayoutInflater().inflate(R.layout.m11_i07_pay_notice_01, null);			

		pages.add(layout01);
		
		backButton = (Button) layout01.findViewById(R.id.btn_m10i07_Back);
		backButton.setOnClickListener(this);	
		noButton = (Button)layout01.findViewById(R.id.btn_No);			
		noButton.setOnClickListener(this);
		yesButton = (Button)layout01.findViewById(R.id.btn_Yes);
		yesButton.setOnClickListener(this);
									
	}	
	pager.setAdapter(adapter);
	pager.setOnPageChangeListener(this);
	getResources().getStringArray(R.array.hospital_name);
	hospitalHint = "";
}

private void openPaymentMain() {
	// With a network, starts the payment screen with the default hospital code and name from
	// resources, then closes; without one, shows the Err01 dialog and this screen stays open.
	if (DateUtils.isNetworkAvailable(getApplicationContext())) {
		// 開啟繳費Main
		Bundle bundle = new Bundle();						
		bundle.putString("hospital", getString(R.string.default_hostpial));
		bundle.putString("hospitalName", getString(R.string.default_hostpialName));
		Intent intent = new Intent(M11_I07_PayNotice.this, M11_I01_Payment_Main.class);		
		intent.putExtras(bundle);
		startActivity(intent);	
		finish();
	} else {
		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(M11_I07_PayNotice.this);
		DateUtils.showErrorDialog(getApplicationContext(), "Err01", "", builder);
		
	}
}
}
