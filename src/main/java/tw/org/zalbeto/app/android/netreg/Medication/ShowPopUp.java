/*
 * Shows a notification message in a scrollable popup that the OK button closes. A notification
 * counter in shared preferences and the app's unread count are kept with it. When the stored count
 * is zero or less on creation, the activity opens KmuhActivity instead and shows nothing.
 * Otherwise the text comes from hint and msg when "pid" is present, then from "push_message", and
 * falls back to "content". On destruction the counter is reset when already at or below zero,
 * otherwise -1 is passed to setNotifyCount.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.org.zalbeto.app.android.netreg.App;
import tw.org.zalbeto.app.android.netreg.KmuhActivity;
import tw.org.zalbeto.app.android.netreg.Model.SharedPreferencesHelper;
import tw.org.zalbeto.app.android.netreg.R;

public class ShowPopUp extends Activity implements View.OnClickListener {
	Button okButton;
	TextView contentView;
	App app;

	private Intent launchIntent;

	@Override
	public void onClick(View view) {
		finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup_view);

		okButton = (Button) findViewById(R.id.popOkB);
		okButton.setOnClickListener(this);

		contentView = (TextView) findViewById(R.id.popup_content);
		contentView.setMovementMethod(new ScrollingMovementMethod());

		launchIntent = getIntent();
		Bundle bundle = launchIntent.getExtras();
		String content = bundle.getString("content");

		// app is assigned before the early return because onDestroy decrements its unreadCount on
		// every path.
		app = (App) getApplicationContext();
	
		int count = SharedPreferencesHelper.getInstance(this).getNotifyCount("NotifyCount");

		// The launching intent must carry extras, since bundle is read before and after this
		// check.
		if (count <= 0) {
			Intent mainIntent = new Intent(ShowPopUp.this, KmuhActivity.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			return;
		}
		// A non-empty "pid" takes priority over "push_message", and both replace the "content"
		// extra.
		if (bundle.getString("pid") != null && !"".equals(bundle.getString("pid"))) {
			content = bundle.getString("hint") + "\n" + bundle.getString("msg");

		} else if (bundle.get("push_message") != null && !"".equals(bundle.get("push_message"))) {
			content = bundle.getString("push_message");

		}

		contentView.setText(content);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		int noticyCount = SharedPreferencesHelper.getInstance(this).getNotifyCount("NotifyCount");
		if (noticyCount <= 0) {
            SharedPreferencesHelper.getInstance(this).setNotifyCountInit("NotifyCount");
        }  else {
            SharedPreferencesHelper.getInstance(this).setNotifyCount("NotifyCount", -1);
        }
		
		// Runs even when onCreate redirected without showing a message.
		app.unreadCount--;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
