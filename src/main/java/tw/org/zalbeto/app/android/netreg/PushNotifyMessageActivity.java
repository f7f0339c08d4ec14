/*
 * Lists the push messages kept in NotifyMessage's preferences, newest first, with a way back or to
 * a hospital's main screen. onCreate takes every stored key and sorts the keys in reverse. It
 * reads each entry's message and date into two parallel lists for PushMessageAdapter. An
 * empty-state text shows when there are no entries. The hospital ID from the launching intent is
 * handed on when the main button opens M01_I03_HospitalMain.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.org.zalbeto.app.android.dataclass.NotifyMessage;

/**
 * 推播訊息: the stored push messages, newest first.
 */
public class PushNotifyMessageActivity extends ActivityParent implements View.OnClickListener
{
	private String hospitalId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notify_message);

		Bundle bundle = getIntent().getExtras();
		// Null when started without extras; it is passed on unchanged to the main screen.
		hospitalId = bundle == null ? null : bundle.getString("hospitalID");

		findViewById(R.id.btn_push_message_back).setOnClickListener(this);
		findViewById(R.id.btn_push_message_main).setOnClickListener(this);

		NotifyMessage notifyMessage = new NotifyMessage(this);
		List<String> keys = new ArrayList<String>(notifyMessage.getPref().getAll().keySet());
		// Keys start with the arrival time, so sorting them backwards puts the newest first.
		Collections.sort(keys, Collections.<String>reverseOrder());
		ArrayList<CharSequence> messages = new ArrayList<CharSequence>();
		ArrayList<CharSequence> dates = new ArrayList<CharSequence>();
		for (String key : keys) {
			// One NotifyMessage is pointed at each key in turn before its message and date are
			// read, so index i of both lists belongs to the same entry.
			notifyMessage.setData(key);
			messages.add(notifyMessage.getMessage());
			dates.add(notifyMessage.getDate());
		}

		ListView listView = (ListView)findViewById(R.id.lst_push_message);
		listView.setAdapter(new PushMessageAdapter(this, messages, dates));
		TextView emptyText = (TextView)findViewById(R.id.txt_push_message_empty);
		// The empty text and the list share the screen; the text shows only when no key was found.
		emptyText.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_push_message_back:
				finish();
				break;
			case R.id.btn_push_message_main:
				Intent intent = new Intent(this, M01_I03_HospitalMain.class);
				intent.putExtra("hospital", hospitalId);
				startActivity(intent);
				break;
		}
	}
}
