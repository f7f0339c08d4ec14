/*
 * Runs the first-visit registration screen: it collects a new patient's identity, birthday, phones
 * and a three-level address, then books the clinic slot passed in from the previous screen.
 * Address choices load as a chain: onCreate starts loadCities, each Handler fills its spinner, and
 * selecting an entry starts the next level's load, so divisions follow the chosen city and
 * villages follow the chosen division. Each network call runs on a new Thread that stores its
 * result in a field and posts an empty message to a Handler. That Handler dismisses the shared
 * progressDialog and updates the UI on the main thread. A successful submit opens
 * M03_I18_Reg_Finished with the booking result.
 */
package tw.org.zalbeto.app.android.netreg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import picker.DatePickCallback;

import tw.org.zalbeto.app.android.dataclass.CFirstRegister;
import tw.org.zalbeto.app.android.dataclass.CGetPersonSecurityUrlJsonWithPost;
import tw.org.zalbeto.app.android.dataclass.City;
import tw.org.zalbeto.app.android.dataclass.GetArrCountryListData;

@SuppressLint("HandlerLeak")
public class M03_I17_Reg_FirstTime extends ActivityParent implements View.OnClickListener{
	private Button backButton;		//回上一頁
	private Button registerButton;		//掛號
	private Button dateButton;			//日期選鍵
	private Button confirmButton;		//確認掛號鍵
	private Button cancelButton;		//取消掛號鍵

	private String hospitalId;
	private String hospitalName;
	private String divisionId;
	private String divisionName;
	private String doctorId;
	private String doctorName;
	private String roomId;
	private String roomName;
	private String visitDate;
	private String timeId;

	private TextView dateView;
	private TextView noonView;
	private TextView doctorView;
	private TextView consultTypeView;

	private EditText idNumEdit;		//身分證字號欄位
	private EditText nameEdit;		//民眾姓名欄位
	private EditText phone1Edit;		//電話一欄位
	private EditText phone2Edit;		//電話二欄位
	private EditText addressEdit;		//縣市鄉鎮，地址欄位
	private Spinner idTypeSpinner;	//證件類別選單
	private Spinner genderSpinner;	//性別選單
	private Spinner citySpinner;		//縣市選單
	private Spinner divisionSpinner;	//鄉鎮選單
	private Spinner villageSpinner;	//村里選單
	private ToggleButton fullNameToggle;		//姓名顯示開關

	/**
	 * Raw lists of City objects from the last successful load of each level; the matching spinner
	 * shows their names in the same order, so a spinner position indexes straight into the list.
	 */
	private ArrayList cities;
	private ArrayList divisions;
	private ArrayList villages;

	/**
	 * Each result is written by a worker thread just before it posts to the matching Handler,
	 * which reads the field only when that message arrives.
	 */
	private GetArrCountryListData cityResult;
	private GetArrCountryListData divisionResult;
	private GetArrCountryListData villageResult;
	/**
	 * Shared by every load and by submit; each ProgressDialog.show replaces the reference, and
	 * each Handler dismisses whichever dialog the field holds at that moment.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Replaced by the worker thread with the API response; resultHandler reads isSuccess, regCode,
	 * regNumber and errorMessage from it.
	 */
	private CFirstRegister firstRegister;

	//取得縣市資料
	Handler cityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 關閉模擬等待畫面
			progressDialog.dismiss();
			// Only an isSuccess of "Y" fills the spinner; any other value, including null, shows
			// the server message in an error dialog and leaves the city spinner unchanged.
			if ("Y".equals(cityResult.getIsSuccess())) {
				cities = cityResult.getList();
				populateCitySpinner();
			} else {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
				msgBox.setTitle(R.string.error);
				msgBox.setMessage(cityResult.getMessage());
				msgBox.setPositiveButton(android.R.string.ok,null);
				msgBox.create();
				msgBox.show();
			}
		}
	};
	//取得區域資料
	Handler divisionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 關閉模擬等待畫面
			progressDialog.dismiss();
			//如果區域資料取得成功
			if ("Y".equals(divisionResult.getIsSuccess())) {
				divisions = divisionResult.getList();
				populateDivisionSpinner();
			} else {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
				msgBox.setTitle(R.string.error);
				msgBox.setMessage(divisionResult.getMessage());
				msgBox.setPositiveButton(android.R.string.ok,null);
				msgBox.create();
				msgBox.show();
			}
		}
	};
	//取得村里資料
	Handler villageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 關閉模擬等待畫面
			progressDialog.dismiss();
			// 如果村里資料取得成功
			if ("Y".equals(villageResult.getIsSuccess())) {
				villages = villageResult.getList();
				populateVillageSpinner();
			} else {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
				msgBox.setTitle(R.string.error);
				msgBox.setMessage(villageResult.getMessage());
				msgBox.setPositiveButton(android.R.string.ok,null);
				msgBox.create();
				msgBox.show();
			}
		}
	};
	//鎮區選單
	private void populateDivisionSpinner() {
		//解析鄉鎮市資料
		String[] divisionNames = new String[divisions.size()];
		//取出鄉鎮名字
		int i = 0;
		// Names are copied in list order so that spinner position i matches divisions.get(i),
		// which the selection listener below relies on.
		for (Object division : divisions) {
			divisionNames[i] = ((City) division).getName();
			i++;
		}
		// 設定鄉鎮選單
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style,divisionNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		divisionSpinner.setPrompt(getString(R.string.citydivition));
		divisionSpinner.setAdapter(adapter);
		// Selecting a division, including the first selection the spinner reports after getting
		// its adapter, fetches that division's villages, so the village list follows the current
		// division.
		divisionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				loadVillages(((City)divisions.get(position)).getCode());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	//縣市選單
	private void populateCitySpinner() {
		//解析縣市資料
		String[] cityNames = new String[cities.size()];
		//取出縣市名字
		int i = 0;
		for (Object city : cities) {
			cityNames[i] = ((City)city).getName();
			i++;
		}
		//設定縣市選單
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style,cityNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setPrompt(getString(R.string.city));
		citySpinner.setAdapter(adapter);
		// Selecting a city reloads divisions, whose own listener then reloads villages, so one
		// city change refreshes both lower levels.
		citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// 居住地縣市被選取時要連鄉鎮市也一併取出來
				loadDivisions(((City)cities.get(position)).getCode());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	//村里選單
	private void populateVillageSpinner() {
		//解析資料
		String[] villageNames = new String[villages.size()];
		//取出村里名字
		int i =0;
		for (Object village: villages){
			villageNames[i] = ((City)village).getName();
			i++;
		}
		//設定村里選單
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style,villageNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		villageSpinner.setPrompt(getString(R.string.citydivition));
		// No listener is attached here: villages are the last level and are read only when
		// submitting.
		villageSpinner.setAdapter(adapter);
	}
	/**
	 * Birthday as yyyyMMdd; starts empty and is passed to the date picker each time it opens.
	 */
	private String birthdayCode="" ;

	//當日期欄被選取時
	private void showDatePicker() {
		DateUtils.DialogHelper.showDatePicker(
				M03_I17_Reg_FirstTime.this,
				birthdayCode,
				new DatePickCallback() {

					@Override
					public void onDatePicked(int mYear, int mMonth, String sDate) {
						// A null or empty date from the picker leaves both birthdayCode and the
						// button text as they were.
						if (sDate != null && !sDate.equals("")) {
							//原始病歷日期是yyyy/MM/dd ,但是掛號的欄位是yyyyMMdd,所以需要將日期改成沒有/的格式
							birthdayCode = DateUtils.formatDateWithPattern(context, sDate,"yyyy/MM/dd","yyyyMMdd", 99);
							// The button shows sDate in yyyy/MM/dd form; submitRegistration later
							// slices this text, not birthdayCode.
							dateButton.setText(sDate);
						}
					}
				}
		);
	}

	// 按下掛號鍵的時候
	private void submitRegistration() {
		// 確認掛號


		firstRegister = new CFirstRegister();
		CheckBox checkPrivacy = (CheckBox)findViewById(R.id.cb_privacy_confirmation);
		TextView checkPrivacyMsg = (TextView)findViewById(R.id.msg_privacy_confirmation);
		// Messages are joined with newlines: each check adds "\n" only when errorMsg already holds
		// text, so the first message has no leading break.
		String errorMsg ="";
		// 如果有欄位沒有填就回報
		if (idNumEdit.getText().toString().trim().length() == 0) {
			errorMsg += getString(R.string.PleaseInputID);
		}
		if (nameEdit.getText().toString().trim().length() == 0) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += getString(R.string.PleaseInputName);
		}
		if (dateButton.getText().toString().trim().length() == 0) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += getString(R.string.PleaseInputBirthday);
		}
		if (addressEdit.getText().toString().trim().length() == 0) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += getString(R.string.PleaseInputAddress);
		}
		if (phone1Edit.getText().toString().trim().length() == 0) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += getString(R.string.PleaseInputTel);
		}
		// A position below zero means a spinner has no selection, for example when its list did
		// not load or came back empty; passing this check keeps the later get(position) calls off
		// -1.
		if (citySpinner.getSelectedItemPosition() < 0 || divisionSpinner.getSelectedItemPosition() < 0 || villageSpinner.getSelectedItemPosition() < 0) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += getString(R.string.PleaseInputAddress);
		}
		// When the privacy box is unchecked, the text of its label view becomes the error line.
		if (!checkPrivacy.isChecked()) {
			if (!"".equals(errorMsg)) errorMsg +="\n";
			errorMsg += checkPrivacyMsg.getText().toString();
		}
		//如果欄位沒有填寫完成
		if (!"".equals(errorMsg)) {
			AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
			msgBox.setTitle("有未填寫欄位");
			msgBox.setMessage(errorMsg);
			msgBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			msgBox.create();
			msgBox.show();
			// Returning here means no progress dialog, thread or request starts until every check
			// passes.
			return;
		}
		// Codes parallel to the idTypes_first labels shown in the spinner; the spinner position
		// picks the code, so both arrays must keep the same order and length.
		final String[] idTypes=getResources().getStringArray(R.array.idTypes_first_id);
		// Takes characters 0-3, 5-6 and 8-9 of the button text, turning yyyy/MM/dd into yyyyMMdd
		// by dropping the slashes; it relies on the ten-character text set by the picker.
		final String birthday=dateButton.getText().toString().substring(0,4)+dateButton.getText().toString().substring(5,7)+dateButton.getText().toString().substring(8,10);
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler resultHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 關閉模擬等待畫面
				progressDialog.dismiss();
				// On "Y" the flow logs a Flurry event and hands the slot details plus the returned
				// regCode and regNumber to the finished screen; this screen is not finished and
				// stays beneath it.
				if (firstRegister.isSuccess.equals("Y")) {
					FlurryAgent.logEvent("Book_complete");
					Bundle bundle = new Bundle();
					bundle.putString("hospitalID", hospitalId);
					bundle.putString("hospitalName", hospitalName);
					bundle.putString("divID", divisionId);
					bundle.putString("divCName", divisionName);
					bundle.putString("doctorCName", doctorName);
					bundle.putString("doctorID", doctorId);
					bundle.putString("OPDDate", visitDate);
					bundle.putString("OPDTimeID", timeId);
					bundle.putString("roomCName", roomName);
					bundle.putString("isSuccess", firstRegister.isSuccess);
					bundle.putString("regCode", firstRegister.regCode);
					bundle.putString("regNumber", firstRegister.regNumber);
					bundle.putString("errorMessage", firstRegister.errorMessage);
					bundle.putString("roomID", roomId);
					bundle.putString("patNumber", "");
					// The finished screen gets the ID upper-cased, while the API call below sends
					// it as typed.
					bundle.putString("IDNO",idNumEdit.getText().toString().toUpperCase());
					bundle.putString("IDType","");
					bundle.putString("Birthday", birthday);
					bundle.putString("Name", nameEdit.getText().toString());
					// The finished screen receives isFirst "Y" with empty patNumber and IDType.
					bundle.putString("isFirst","Y");
					Intent intent = new Intent(M03_I17_Reg_FirstTime.this,M03_I18_Reg_Finished.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
					msgBox.setTitle(R.string.registerFail);
					msgBox.setMessage(firstRegister.errorMessage);
					msgBox.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int whichButton) {
						}
					});
					msgBox.create();
					msgBox.show();
				}
			}
		};

		// The worker reads the form widgets when it runs, builds the codes and address, calls
		// NetRegClient.firstRegister, then signals resultHandler.
		new Thread() {
			@Override
			public void run() {
				//性別：M或F,是否要顯示姓名(Y or N)
				String  gendercode="";
				String swtYorN = fullNameToggle.isChecked() ? "Y":"N";
				//取得性別
				switch(genderSpinner.getSelectedItemPosition()) {//0:男	1:女
					// Position 0 gives M and 1 gives F; any other position leaves gendercode
					// empty.
					case 0:
						//性別代碼，男生是M,女生是F
						gendercode="M";
						break;
					case 1:
						gendercode="F";
						break;
				}
				// Validation already rejected negative positions, so each get uses the current
				// selection of its level.
				City selectedCity = (City)cities.get(citySpinner.getSelectedItemPosition());
				City selectedDivision = (City)divisions.get(divisionSpinner.getSelectedItemPosition());
				City selectedVillage = (City)villages.get(villageSpinner.getSelectedItemPosition());

				String cityCode = selectedCity.getCode();
				String divisionCode = selectedDivision.getCode();
				String villageCode = selectedVillage.getCode();
				// The full address is the city, division and village names followed by the typed
				// street part, with no separators between them.
				String addr = selectedCity.getName() + selectedDivision.getName() + selectedVillage.getName() + addressEdit.getText().toString();
				// 執行首次註冊身分證字號的API
				firstRegister = NetRegClient.firstRegister(hospitalId,
						idNumEdit.getText().toString(),
						idTypes[idTypeSpinner.getSelectedItemPosition()],
						swtYorN,
						nameEdit.getText().toString(),
						gendercode,
						birthday,
						phone1Edit.getText().toString(),
						phone2Edit.getText().toString(),
						cityCode ,
						divisionCode,
						villageCode,
						addr,
						visitDate,
						roomId,
						timeId,
						doctorId);
				// The message carries no data; resultHandler reads the response from
				// firstRegister.
				resultHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	//將當天日期格式成xxxx/xx/xx
	private void showConsultInfo() {
		// visitDate is expected as yyyyMMdd; characters 0-4, 4-6 and 6-8 become year, month and
		// day joined by slashes.
		StringBuilder dateBuilder = new StringBuilder();
		//日期格式為西元年/月/日
		dateBuilder.append(visitDate.substring(0,4));//年
		dateBuilder.append("/");
		dateBuilder.append(visitDate.substring(4,6));//月
		dateBuilder.append("/");
		dateBuilder.append(visitDate.substring(6,8));
		String tempDate=dateBuilder.toString();
		DateFormat formatter=new SimpleDateFormat("yyyy/MM/dd");
		// Starts at the current time so a parse failure still leaves a Date; the weekday then
		// reflects today rather than the visit day.
		Date date=new Date();
		try {
			date = formatter.parse(tempDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String weekDay ="";
		// Date.getDay returns 0 for Sunday through 6 for Saturday, each mapped to the Chinese
		// weekday character shown after 星期.
		switch(date.getDay()) {
			case 0:
				weekDay="日";
				break;
			case 1:
				weekDay="一";
				break;
			case 2:
				weekDay="二";
				break;
			case 3:
				weekDay="三";
				break;
			case 4:
				weekDay="四";
				break;
			case 5:
				weekDay="五";
				break;
			case 6:
				weekDay="六";
				break;
		}
		String M03i17ConsultDate=visitDate.substring(0,4)+"/"+visitDate.substring(4,6)+"/"+visitDate.substring(6,8)+" "+"(星期"+weekDay + ")";
		dateView.setText(M03i17ConsultDate);
		//顯示時段
		String[] noons=getResources().getStringArray(R.array.noonTypes);
		// timeId is parsed as an integer and shifted by one into noonTypes, so timeId 1 reads
		// entry 2; a non-numeric timeId throws NumberFormatException.
		noonView.setText(noons[Integer.valueOf(timeId)+1]);

		doctorView.setText(doctorName);
		consultTypeView.setText(roomName);

		//設定證件類別選項
		String[] idTypes=getResources().getStringArray(R.array.idTypes_first);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_style,idTypes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		idTypeSpinner.setPrompt(getString(R.string.id_type));
		idTypeSpinner.setAdapter(adapter);
		// 設定性別選項
		String[] genders = getResources().getStringArray(R.array.Genders);
		adapter = new ArrayAdapter<String>(this, R.layout.spinner_style,genders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setPrompt(getString(R.string.Gender));
		genderSpinner.setAdapter(adapter);
	}
	//取得縣市的資料
	private void loadCities() {
		// The first step of the city, division and village chain; cityHandler fills the city
		// spinner, whose selection starts the rest.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading),true);
		//宣告Thread物件來取得縣市資料的非同步任務
		new Thread() {
			@Override
			public void run() {
				//取得所有縣市名的列表
				cityResult = NetRegClient.getCountryList();
				//傳送任務完成的訊息給UI執行緒，由它來操作UI元件
				cityHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	/**
	 * zoneCode is the code of the selected division; it is declared final so the anonymous thread
	 * can capture it.
	 */
	private void loadVillages(final String zoneCode){
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		// 宣告Thread物件來取得村里資料的非同步任務
		new Thread() {
			@Override
			public void run() {
				villageResult = NetRegClient.getVillageList(zoneCode);
				// 傳送任務完成的訊息給UI執行緒，由它來操作UI元件
				villageHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	//取得區域的資料
	private void loadDivisions(String cityCode) {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading),true);
		// 宣告Thread物件來取得區域資料的非同步任務
		new Thread() {
			@Override
			public void run() {
				// cityCode is the code of the city just selected in the city spinner.
				divisionResult = NetRegClient.getZoneList(cityCode);
				//傳送任務完成的訊息給UI執行緒來處理
				divisionHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	/**
	 * Fetches the privacy statement URL through ApiClient on a worker thread and opens it with
	 * ACTION_VIEW once the Handler receives it.
	 */
	public void openPrivacyUrl() {
		showProgress();

		Handler ApiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				dismissProgress();
				// what 0 carries a non-empty URL. what 1 covers both an API error message and an
				// empty result, and shows an error alert.
				switch(msg.what) {
					case 0:
						String url = msg.getData().getString("url");
						if (url != null && !url.isEmpty()) {
							try {
								// A failure to parse or open the URL is caught and reported
								// through NotifyHelper, with no dialog for the user.
								Uri webpage = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
								context.startActivity(intent);
							} catch (Exception e) {
								String tag = "BrowserUtils";
								String message = "Error opening URL: " + url + "\n" + e.toString();
								NotifyHelper.reportTagged(tag, message);
							}
						} else {
							String tag = "BrowserUtils";
							String message = "URL is null or empty.";
							NotifyHelper.reportTagged(tag, message);
						}
					break;
					//失敗
					case 1:
						AlertDialog.Builder msgBox = new AlertDialog.Builder(M03_I17_Reg_FirstTime.this);
						msgBox.setTitle(R.string.error);
						msgBox.setMessage(msg.getData().getString("errMsg"));
						msgBox.setPositiveButton(android.R.string.ok,null);
						msgBox.show();
						break;
				}
			}
		};
		Thread apiThread = new Thread() {
			@Override
			public void run() {
				ApiClient client = new ApiClient();
				CGetPersonSecurityUrlJsonWithPost api = client.getPersonSecurityUrl();
				Message msg =new Message();
				Bundle data = new Bundle();
				// A non-empty error message takes precedence even if a result is also present;
				// only an empty error together with a non-empty result yields what 0.
				if (api.getErrMsg()!=null && !api.getErrMsg().isEmpty()) {
					msg.what=1;
					data.putString("errMsg", api.getErrMsg());

				} else if (api.getResult()!=null && !api.getResult().isEmpty()) {
					data.putString("url", api.getResult());
					msg.what=0;

				} else {
					// Here data holds no errMsg key, so the alert opens without message text.
					msg.what=1;
				}
				msg.setData(data);
				ApiHandler.sendMessage(msg);
			}
		};
		apiThread.start();
	}

	@Override
	public void onClick(View v) {
		// Back and cancel both just finish this screen; the date button opens the picker, and the
		// privacy link fetches the statement URL.
		switch (v.getId()) {
			case R.id.btnM03I17Back:
			case R.id.btn_m03i17_cancel:
				finish();
				break;
			case R.id.btn_m03i17_DateSelector:
				showDatePicker();
				break;
			case R.id.btn_m03i17_main:
				goToHospitalMain();
				break;
			case R.id.btn_m03i17_reg:
				goToRegister();
				break;
			case R.id.btn_m03i17_reg_ok:
				submitRegistration();
				break;
			case R.id.tv_privacy_confirmation:
				this.openPrivacyUrl();
				break;
		}
	}
	/**
	 * Passes the same slot details to M03_I16_Reg_Register and finishes this screen, so going back
	 * from there does not return here.
	 */
	private void goToRegister() {
		// 設定所有要回傳到掛號頁面的資料
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("divID", divisionId);
		bundle.putString("divCName", divisionName);
		bundle.putString("doctorCName", doctorName);
		bundle.putString("doctorID", doctorId);
		bundle.putString("OPDDate", visitDate);
		bundle.putString("OPDTimeID", timeId);
		bundle.putString("roomCName", roomName);
		bundle.putString("roomID", roomId);
		Intent intent=new Intent(M03_I17_Reg_FirstTime.this, M03_I16_Reg_Register.class);
		//前往掛號
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	/**
	 * 跳回到醫院首頁
	 */
	private void goToHospitalMain(){
		// Only hospitalID is passed, and unlike goToRegister this screen is not finished and stays
		// in the back stack.
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent();
		intent.setClass(this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//從布局檔載入使用者介面
		setContentView(R.layout.m03_i17_reg_firsttime);
		// Starting loadCities before the views are found works because cityHandler runs on the
		// main thread only after onCreate returns, by which time citySpinner is set.
		loadCities();
		//從上一頁取得的資料
		Bundle bundle = getIntent().getExtras();
		hospitalId=bundle.getString("hospitalID");
		hospitalName=bundle.getString("hospitalName");
		divisionId=bundle.getString("divID");
		divisionName=bundle.getString("divCName");
		doctorId=bundle.getString("doctorID");
		doctorName=bundle.getString("doctorCName");
		visitDate=bundle.getString("OPDDate");
		timeId=bundle.getString("OPDTimeID");
		roomName=bundle.getString("roomCName");
		roomId=bundle.getString("roomID");
		//設定使用者介面上的元件控制鍵
		backButton = (Button)findViewById(R.id.btnM03I17Back);
		backButton.setOnClickListener(this);
		registerButton = (Button)findViewById(R.id.btn_m03i17_reg);
		registerButton.setOnClickListener(this);
		dateButton = (Button)findViewById(R.id.btn_m03i17_DateSelector);
		dateButton.setOnClickListener(this);
		dateView = (TextView)findViewById(R.id.txt_m03i17_consult_date);
		noonView = (TextView)findViewById(R.id.txt_m03i17_consult_noon);
		doctorView = (TextView)findViewById(R.id.txt_m03i17_doctor);
		consultTypeView = (TextView)findViewById(R.id.txt_m03i17_consult_type);
		idTypeSpinner = (Spinner)findViewById(R.id.cmb_m03i17_idtype);
		genderSpinner = (Spinner)findViewById(R.id.cmb_m03i17_gender);
		citySpinner = (Spinner)findViewById(R.id.cmb_m03i17_city);
		divisionSpinner = (Spinner)findViewById(R.id.cmb_m03i17_citydivition);
		villageSpinner = (Spinner)findViewById(R.id.village);
		dateButton = (Button)findViewById(R.id.btn_m03i17_DateSelector);
		registerButton.setOnClickListener(this);
		confirmButton = (Button)findViewById(R.id.btn_m03i17_reg_ok);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.btn_m03i17_cancel);
		cancelButton.setOnClickListener(this);
		((Button)findViewById(R.id.btn_m03i17_main)).setOnClickListener(this);

		idNumEdit = (EditText)findViewById(R.id.edt_m03i17_id_num);
		nameEdit = (EditText)findViewById(R.id.edt_m03i17_name);
		phone1Edit = (EditText)findViewById(R.id.edt_m03i17_tel1);
		phone2Edit = (EditText)findViewById(R.id.edt_m03i17_tel2);
		addressEdit = (EditText)findViewById(R.id.edt_m03i17_address);
		fullNameToggle = (ToggleButton)findViewById(R.id.chk_m03i17_showFullName);
		TextView privacyLink = findViewById(R.id.tv_privacy_confirmation);
		privacyLink.setOnClickListener(this);

		// Runs last because it needs visitDate, timeId, doctorName and roomName from the extras
		// and the views found above.
		showConsultInfo();

	}
}
