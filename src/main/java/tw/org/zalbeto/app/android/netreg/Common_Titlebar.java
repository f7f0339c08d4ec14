/*
 * Base activity that wraps a subclass's layout, named by getLayoutResId, with the custom
 * common_titalbar title layout. Its back button finishes the activity and is hidden when the
 * activity was started with ACTION_MAIN. setTitle writes into the title bar's own TextView instead
 * of the window title.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public abstract class Common_Titlebar extends ActivityParent {
	
	private TextView _txtTitle;
	private Button _btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The feature must be requested before setContentView, and the title layout can only be
		// set after it; Android throws if the request comes after content is added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(getLayoutResId()); // 設置內容底層	  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.common_titalbar);
		_btnBack = (Button)findViewById(R.id.btn_common_titlebar_back);
		_btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// 當為主要畫面的時候，將左上角隱藏
		Intent intent = this.getIntent();
		String action = intent.getAction();
		// MAIN為主要的畫面
		if(action != null && action.equals(Intent.ACTION_MAIN))
		{
			_btnBack.setVisibility(View.INVISIBLE);
		}
		
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// The title view is looked up once and cached; it exists only after onCreate has installed
		// the title layout.
		if (_txtTitle == null) {
			_txtTitle = (TextView)findViewById(R.id.txt_common_titlebar_title);
		}
		_txtTitle.setText(title);
	}
	

	protected abstract int getLayoutResId();
}
