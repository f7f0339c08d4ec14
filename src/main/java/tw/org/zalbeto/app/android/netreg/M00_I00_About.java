/*
 * About screen: shows the app's version name and offers a back button plus two images that open
 * fixed web pages in a browser.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class M00_I00_About extends ActivityParent implements View.OnClickListener
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
	
		setContentView(R.layout.m00_i00_about);
		
		Button btnQuit = (Button)findViewById(R.id.btn_m00i00_back);
		btnQuit.setOnClickListener(this);
		
		ImageView imgCIDT=(ImageView)findViewById(R.id.img_m00i00_cidt);
		imgCIDT.setOnClickListener(this);
		
		ImageView imgREG=(ImageView)findViewById(R.id.img_m00i00_reg);
		imgREG.setOnClickListener(this);

		TextView m_textView01=(TextView)findViewById(R.id.txtVersion);

		// If the package info cannot be read, the label falls back to the text unknow.
		String versionName = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			m_textView01.setText(versionName);
		}
		catch(Exception e)
		{
			m_textView01.setText("unknow");
		}
	}

	public void onClick(View v)
	{
		Intent intent = null;
		// Each image starts an ACTION_VIEW intent with its fixed address; the back button just
		// finishes this screen.
		switch(v.getId())
		{
			case R.id.btn_m00i00_back:
				finish();
			break;
			case R.id.img_m00i00_cidt:
				Uri uri = Uri.parse("http://www.developer.example");      
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			case R.id.img_m00i00_reg:
				Uri uri1 = Uri.parse("http://www.clinic-booking.example/");      
				intent = new Intent(Intent.ACTION_VIEW, uri1);
				startActivity(intent);
				break;
		}
	}

}
