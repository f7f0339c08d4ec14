/*
 * Runs the appointment-booking screen for one doctor's clinic session and sends the patient on to
 * either a return-visit registration or a first-visit booking. With "isQuick" set to "Y" it loads
 * the doctor's schedules on a worker thread and shows the first one returned; otherwise it shows
 * the session passed in the intent extras. Pressing the booking button checks the ID and birthday,
 * using values from the extras or the family picker when the inputs are empty. It then asks the
 * server on a worker thread whether this is a first visit, and a Handler on the main thread picks
 * the next step. The session fields are shared: loadSchedules and chooseSchedule overwrite them,
 * showSchedule displays them, and the registration and navigation methods forward them.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import picker.DatePickCallback;

import tw.org.zalbeto.app.android.dataclass.CFirstRegister;
import tw.org.zalbeto.app.android.dataclass.CPatientIsFirst;
import tw.org.zalbeto.app.android.dataclass.CSchedule;

/**
 * Each network call follows the same pattern: a worker thread fills fields on this activity, then
 * posts an empty message. A Handler created on the main thread reads those fields and updates the
 * UI.
 */
public class M03_I16_Reg_Register extends ActivityParent implements View.OnClickListener {
	private Button backButton;		// 回上頁
	private Button refFirstButton;	//初診預約
	private Button regOkButton;		//完成看診預約
	private Button otherDateButton;	//其他日期
	private Button selectUserButton;	//選擇通訊錄
	private Button dateSelectorButton;	//生日選擇器

	/**
	 * The full list returned for the doctor. availableSchedules and scheduleLabels are parallel
	 * arrays holding only the entries whose IsAvailable is "true", so index j in one matches index
	 * j in the other.
	 */
	private CSchedule[] schedules;
	private CSchedule[] availableSchedules;
	private String[] scheduleLabels;
	/**
	 * Set to "N" when the schedule fetch starts and to "Y" once any available entry is found;
	 * chooseSchedule branches on it.
	 */
	private String hasAvailableSchedule;

	private ToggleButton showFullNameToggle;

	private TextView consultDateView;
	private TextView consultNoonView;
	private TextView doctorNameView;
	private TextView consultTypeView;
	private Spinner idTypeSpinner;
	private EditText idNumberInput;

	/**
	 * The session being booked. It starts from the extras, is replaced by the first fetched
	 * schedule in quick mode or by a dialog choice, and is forwarded unchanged to the next
	 * screens.
	 */
	private String hospitalId;
	private String hospitalName;
	private String divId;
	private String divName;
	private String doctorId;
	private String doctorName;
	private String opdDate;
	private String opdTimeId;
	private String roomName;
	private String roomId;

	/**
	 * idNumber and birthdayText are set on the main thread in submitBooking before the worker
	 * thread that sends them starts.
	 */
	private String idNumber;
	private String idType;
	private String birthday;
	private String birthdayText;
	/**
	 * Fallback identity values from the extras (quick mode) or from the family picker. They are
	 * used when the visible inputs are left empty.
	 */
	private String quickIdNumber;
	private String quickBirthday;
	private String quickIdType;
	private String userName;
	private String isFirst;

	private String isQuick;
	private CFirstRegister registerResult;
	private CPatientIsFirst patientIsFirst;

	private ProgressDialog progressDialog;
	/**
	 * Preselected row of the schedule dialog; it keeps the last choice across openings.
	 */
	private int selectedIndex = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m03_i16_reg_registation);
		// The extras are dereferenced directly, so the screen must be started with an extras
		// bundle.
		Bundle bundle = this.getIntent().getExtras();
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		divId = bundle.getString("divID");
		divName = bundle.getString("divCName");
		doctorId = bundle.getString("doctorID");
		doctorName = bundle.getString("doctorCName");
		opdDate = bundle.getString("OPDDate");
		opdTimeId = bundle.getString("OPDTimeID");
		roomName = bundle.getString("roomCName");
		roomId = bundle.getString("roomID");

		// Defaults to an empty string, so the explanation text is blank when the caller sends
		// nothing.
		String statusComment = bundle.getString("statusComment", "");
		
		TextView reg_explain = (TextView) findViewById(R.id.reg_explain);
		reg_explain.setText(statusComment);
		/* 建立各元件的參考 */
		backButton = (Button) findViewById(R.id.btnM03I16Back);
		backButton.setOnClickListener(this);

		refFirstButton = (Button) findViewById(R.id.btn_m03i16_ref_first);
		refFirstButton.setOnClickListener(this);

		regOkButton = (Button) findViewById(R.id.btn_m03i16_reg_ok);
		regOkButton.setOnClickListener(this);

		otherDateButton = (Button) findViewById(R.id.btn_m03i26_otherdate);
		otherDateButton.setOnClickListener(this);
		// Hidden by default; only quick mode shows it, because only quick mode loads the schedule
		// list it opens.
		otherDateButton.setVisibility(View.GONE);

		Button mainButton = (Button) findViewById(R.id.btn_m03i16_main);
		mainButton.setOnClickListener(this);
		
		selectUserButton = (Button) findViewById(R.id.btn_m03i16_selectuser);
		selectUserButton.setOnClickListener(this);

		consultDateView = (TextView) findViewById(R.id.txt_m03i16_consult_date);
		consultNoonView = (TextView) findViewById(R.id.txt_m03i16_consult_noon);
		doctorNameView = (TextView) findViewById(R.id.txt_m03i16_doctor_2);
		consultTypeView = (TextView) findViewById(R.id.txt_m03i16_consult_type);
		idTypeSpinner = (Spinner) findViewById(R.id.cmb_m03i16_idtype);
		idNumberInput = (EditText) findViewById(R.id.edt_m03i16_id_num);
		showFullNameToggle = (ToggleButton) findViewById(R.id.chk_m03i16_showFullName);
		// 生日
		dateSelectorButton = (Button) findViewById(R.id.btn_m03i16_DateSelector);
		dateSelectorButton.setOnClickListener(this);

		//給定預設值
		quickIdNumber  = "";
		// Both fallbacks start empty so submitBooking's equals("") checks treat them as absent
		// outside quick mode.
		quickBirthday = "";
		
		isQuick = bundle.getString("isQuick");
		if ("Y".equals(isQuick)) {	// 快速掛號
			TextView txtTitle = (TextView) findViewById(R.id.txt_m03i16_title);
			txtTitle.setText(this.getResources().getString(R.string.QuickReg));
			
			quickIdNumber = bundle.getString("IDNAMBER");
			quickBirthday = bundle.getString("BIRTHDAY");
			quickIdType = bundle.getString("IDType");
			userName = bundle.getString("USERNAME");
			// Appending "" turns a missing name into the text "null", which the replace then
			// removes. A null name therefore ends as "", but a real name containing "null" would
			// lose those letters too.
			userName = userName + "";
			userName = userName.replace("null", "");
			// The appended "" keeps isFirst non-null; a missing extra becomes "null", which never
			// equals "N".
			isFirst = bundle.getString("isFirst") + "";
			otherDateButton.setVisibility(View.VISIBLE);
			if (isFirst.equals("N")) {
				String hint = this.getResources().getString(R.string.auto_input);

				// The ID is masked in the hint. Longer than four characters drops the last four,
				// so a 10-character ID shows its first 6. Otherwise only the first character
				// shows. The empty check guards subSequence(0, 1).
				if (!quickIdNumber.equals("")) {
					if (quickIdNumber.length() > 4) {
						idNumberInput.setHint(hint + " ("+ quickIdNumber.subSequence(0, quickIdNumber.length() - 4)+ "....)");
					} else {
						idNumberInput.setHint(hint + " ("+ quickIdNumber.subSequence(0, 1) + "....)");
					}
				}
				
				if (!quickBirthday.equals("")) {
					birthday = quickBirthday;
					// Only the first four characters of the stored birthday appear in the hint;
					// the rest is masked.
					dateSelectorButton.setHint(hint + " ("+ quickBirthday.substring(0, 4) + "/xx/xx)");
				}
			}
			
			DateUtils.setupIdTypeSpinner(idTypeSpinner, context);

			final String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
			// Index 1 is the ID type used until the user changes the spinner; the listener then
			// maps the selected position into the same array.
			idType = idTypes[1];
			idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
					idType = idTypes[idTypeSpinner.getSelectedItemPosition()];
					if(idType != null)
						Log.i("idType =", idType);
				}
				public void onNothingSelected(AdapterView arg0) {
				}
			});
			
			//載入班表資訊
			loadSchedules();
		} else {	// 看診預約
			// Normal mode: the session came fully in the extras, so it is shown without a fetch.
			showSchedule();
		}
	}

	private void showSchedule() {
		// opdDate is read as eight characters split 4/2/2 into a slash-separated date. That string
		// feeds both the parser and the displayed text.
		String month = opdDate.substring(0, 4) + "/" + opdDate.substring(4, 6) + "/" + opdDate.substring(6, 8);
		DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		try {
			// If parsing fails, date keeps the current time, so the weekday shown would be
			// today's.
			date = formatter.parse(month);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String[] weekdayArray = this.getResources().getStringArray(R.array.weekday_type3);
		// Date.getDay returns 0 for Sunday through 6 for Saturday, so weekday_type3 is indexed by
		// that value and needs seven entries.
		String weekday = weekdayArray[date.getDay()];

		String txt = opdDate.substring(0, 4) + "/" + opdDate.substring(4, 6) + "/" + opdDate.substring(6, 8) + " " + "(" + weekday + ")";
		consultDateView.setText(txt);

		/* 早、中、晚 */
		String[] noonTypes = this.getResources().getStringArray(R.array.noonTypes);
		// The time id is offset by one into noonTypes, so an OPDTimeID of "1" reads entry 2. A
		// non-numeric id throws NumberFormatException.
		consultNoonView.setText(noonTypes[Integer.valueOf(opdTimeId) + 1]);

		/* 醫師姓名 */
		doctorNameView.setText(doctorName);

		/* 診間 */
		consultTypeView.setText(roomName);

		/* 證件 */
		DateUtils.setupIdTypeSpinner(idTypeSpinner, context);

		final String[] idTypes = getResources().getStringArray(R.array.idTypes_id);
		// Same default-then-listener setup as in onCreate. showSchedule runs again after each
		// schedule change, so the listener and default are reset each time.
		idType = idTypes[1];
		idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
				idType = idTypes[idTypeSpinner.getSelectedItemPosition()];
				if(idType != null)
					Log.i("idType =", idType);
			}
			public void onNothingSelected(AdapterView arg0) {
			}
		});

		TextView txt_Hospital_Area = (TextView) findViewById(R.id.txt_m03i16_Hospital_Area);
		txt_Hospital_Area.setText(hospitalName);

		// In quick mode the spinner shows the saved record's ID type ("C" for a chart number).
		if ("Y".equals(isQuick))
			idType = DateUtils.resolveIdType(context, idTypeSpinner, quickIdType, quickIdNumber);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// 316 is the request code selectFamilyUser uses; other results and cancelled picks are
		// ignored.
		if(requestCode == 316 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			// 取出值
			quickIdNumber = bundle.getString("IDNumber", "").trim();
			quickBirthday = bundle.getString("Birthday", "").trim();
			idType = bundle.getString("Family_idType").trim();
			String hint = this.getResources().getString(R.string.auto_input);

			if(!quickIdNumber.equals("")){
				// The returned type is not used here, so idType keeps the value from the result;
				// the call's effect is on the spinner.
				DateUtils.resolveIdType(context, idTypeSpinner, idType, quickIdNumber);
				Log.i("family idType ", idType);
				// Same masking rule as in onCreate, drawn with ○ instead of dots.
				if (quickIdNumber.length() > 4)
					idNumberInput.setHint(hint + " ("+ quickIdNumber.subSequence(0, quickIdNumber.length() - 4)+ "○○○○)");
				else
					idNumberInput.setHint(hint + " ("+ quickIdNumber.subSequence(0, 1) + "○○○○)");
			}
			
			if (!quickBirthday.equals("")){
				birthday = quickBirthday;
				dateSelectorButton.setHint(hint + " ("+ quickBirthday.substring(0, 4) + "/○○/○○)");
			}
			
			//Lock it
			idNumberInput.setClickable(false);
			idNumberInput.setEnabled(false);
			idNumberInput.setText("");
			dateSelectorButton.setClickable(false);
			dateSelectorButton.setEnabled(false);
			dateSelectorButton.setText("");
		}
	}

	private void pickBirthday(){
		// The current birthday is passed as the picker's starting value; the callback ignores an
		// empty or null date string.
		DateUtils.DialogHelper.showDatePicker(this, birthday, new DatePickCallback() {
			@Override
			public void onDatePicked(int year, int month, String dateString8) {
				if (dateString8 != null && !dateString8.equals("")) {
					// update UI
					birthday = DateUtils.formatDateWithPattern(context, dateString8, "yyyy/MM/dd", "yyyyMMdd", 99);

					dateSelectorButton.setText(dateString8);
				}
			}
		});

	}
	
	private void loadSchedules() {
		final NetRegClient netRegClient = new NetRegClient();
		// The progress dialog is shown on the main thread and dismissed first in the Handler,
		// whatever the outcome.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();

				// A non-empty errorCode on the client marks a failed fetch. In quick mode the
				// dialog's button closes the screen, since there is no session to show.
				if (!netRegClient.errorCode.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
					if("Y".equals(isQuick)){
						DateUtils.showErrorDialogWithAction(getApplicationContext(), netRegClient.errorCode, netRegClient.errorMessage, builder,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int id) {
										finish();
									}
								});
					}
					else
 						DateUtils.showErrorDialog(getApplicationContext(), netRegClient.errorCode, netRegClient.errorMessage, builder);
				} else {
					// An empty list reports Err05; quick mode again closes on confirm.
					if (schedules.length == 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
						if("Y".equals(isQuick)){
							DateUtils.showErrorDialogWithAction(getApplicationContext(), "Err05", "", builder,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,	int id) {
											finish();
										}
									});
						}
						else
 							DateUtils.showErrorDialog(getApplicationContext(), "Err05", "", builder);
					} else {
						// The first entry of the full list, available or not, becomes the session
						// shown.
						roomId = schedules[0].roomID;
						opdDate = schedules[0].OPDDate;
						opdTimeId = schedules[0].OPDTimeID;
						roomName = schedules[0].roomCName;
						divId = schedules[0].DeptCode;
						divName = schedules[0].DeptNameCHT;

						showSchedule();
					}
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				// Runs on the worker thread; schedules and the two parallel arrays are complete
				// before the message is sent.
				hasAvailableSchedule = "N";
				schedules = netRegClient.getSchedulesByDoctor(hospitalId, divId, doctorId, "ALL");

				// how many available choices?
				int availableCount = 0;
				// The first pass only counts available entries, so the arrays can be sized
				// exactly.
				for (int i = 0; i < schedules.length; i++) {
					if (schedules[i].IsAvailable.equals("true"))
						availableCount++;
				}

				// arrays for the available schedules
				availableSchedules = new CSchedule[availableCount];
				scheduleLabels = new String[availableCount];

				int j = 0;
				for (int i = 0; i < schedules.length; i++) {
					// The second pass builds a label for every entry but stores only available
					// ones, advancing j in step with them.
					String[] opdTimes = getResources().getStringArray(R.array.noonTypes);
					String displayDateString = DateUtils.formatDateWithWeekday(getApplicationContext(), schedules[i].OPDDate, "yyyy/MM/dd", 5);

					// A label is the formatted date with weekday, the noon label (same +1 offset),
					// a line break, and the department name.
					String title = displayDateString + " " + opdTimes[Integer.valueOf(schedules[i].OPDTimeID) + 1] + "\n" + schedules[i].DeptNameCHT;
					if (schedules[i].IsAvailable.equals("true")) {
						hasAvailableSchedule = "Y";
						scheduleLabels[j] = title;
						availableSchedules[j] = schedules[i];
						j++;
					}
				}

				// The message carries no data; it only tells the Handler the fields are ready.
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	@Override
	public void onClick(View v) {
		// All buttons share this listener and are dispatched by view id.
		switch (v.getId()) {
		case R.id.btn_m03i26_otherdate:	//改選看診日期
			chooseSchedule();
			break;
		case R.id.btn_m03i16_ref_first:	//初診預約
			goFirstVisit();
			break;
		case R.id.btn_m03i16_reg_ok:	//完成看診預約
			submitBooking();
			break;
		case R.id.btn_m03i16_main:
			goHospitalMain();
			break;
		case R.id.btnM03I16Back:
			finish();
			break;
		case R.id.btn_m03i16_DateSelector:
			pickBirthday();
			break;
		case R.id.btn_m03i16_selectuser:
			selectFamilyUser();
			break;
		}
	}

	/**
	 * Forwards the current session to the first-visit screen and finishes this one, so Back does
	 * not return here. It is also reached from the first-visit prompt in submitBooking.
	 */
	private void goFirstVisit() {
	    FlurryAgent.logEvent("First_visit");

		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		bundle.putString("hospitalName", hospitalName);
		bundle.putString("divID", divId);
		bundle.putString("divCName", divName);
		bundle.putString("doctorCName", doctorName);
		bundle.putString("doctorID", doctorId);
		bundle.putString("OPDDate", opdDate);
		bundle.putString("OPDTimeID", opdTimeId);
		bundle.putString("roomCName", roomName);
		bundle.putString("roomID", roomId);

		Intent intent = new Intent();
		intent.setClass(M03_I16_Reg_Register.this, M03_I17_Reg_FirstTime.class);
		intent.putExtras(bundle);
		M03_I16_Reg_Register.this.startActivity(intent);
		M03_I16_Reg_Register.this.finish();
	}

	/**
	 * Unlike goFirstVisit, this leaves the screen on the back stack.
	 */
	private void goHospitalMain() {
		Bundle bundle = new Bundle();
		bundle.putString("hospitalID", hospitalId);
		Intent intent = new Intent();
		intent.setClass(M03_I16_Reg_Register.this, M01_I03_HospitalMain.class);
		intent.putExtras(bundle);
		M03_I16_Reg_Register.this.startActivity(intent);
	}

	private void submitBooking() {
	    FlurryAgent.logEvent("Book_complete");

		// Typed input wins; the fallbacks apply only when the field is empty.
		idNumber = idNumberInput.getText().toString().trim();

		// 造空字串,準備檢查用.
		String validationMessage = "";
		birthdayText = dateSelectorButton.getText().toString().trim();
		// Missing values build up in validationMessage, joined by a newline. With no ID, no
		// birthday and no fallbacks, the dialog shows both prompts on two lines.
		if (idNumber.length() == 0) {	//檢驗
			if(quickIdNumber.equals(""))
				//錯誤訊息
				validationMessage += getString(R.string.PleaseInputID);
			else	//直接取得上頁ID
				idNumber = quickIdNumber;
		}

		if (birthdayText.length() == 0) {
			if(!quickBirthday.equals("")){
				// One assignment sets both, so the fallback birthday is sent to the server and
				// also forwarded after a successful registration.
				birthdayText = birthday = quickBirthday;
			} else {
				if (!"".equals(validationMessage))
					validationMessage += "\n";
				validationMessage += getString(R.string.PleaseInputBirthday);
			}
		}

		// Any message stops the flow here, before a progress dialog or thread is started.
		if (!"".equals(validationMessage)) {	//有錯誤訊息出現
			AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
			builder.setTitle(R.string.YouHaveFieleNeed);
			builder.setMessage(validationMessage);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create();
			builder.show();
			return;
		}

		//Check IsFirst reg date, 初複診
		final NetRegClient netRegClient = new NetRegClient();
		progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Errors from the first-visit query are shown and the flow ends there.
				if (!netRegClient.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
 					DateUtils.showErrorDialog(getApplicationContext(), netRegClient.errorCode, netRegClient.errorMessage, builder);
				} else {
					progressDialog.dismiss();

					// Any IsFirst value other than "true" after trimming takes this branch; "true"
					// reaches the final branch's first-visit prompt.
					if (!"true".equals(patientIsFirst.IsFirst.trim())){	 // 不是第一次來看病,沒有初複診問題
						// No chart number means registration cannot proceed; the server's Memo is
						// shown in a dialog that cannot be dismissed by touching outside it.
						if (patientIsFirst.ChartNo.equals("")) {		// no chart no
							AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
							builder.setMessage(patientIsFirst.Memo)
									.setPositiveButton("確定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
												}
											});
							AlertDialog alert = builder.create();
							alert.setCanceledOnTouchOutside(false);
							alert.show();
						} else {
							String currentUserName = "" + userName;
							// The server's name is used only when userName, once "anyType{}" is
							// removed, is empty. A null userName becomes the text "null" here and
							// is kept.
							if(currentUserName.replace("anyType{}", "").equals("")) {
								userName = patientIsFirst.PatientName;
							}

							Log.v("USERNAME", currentUserName);
							registerReturnVisit();
						}
					} else if ("false".equals(patientIsFirst.IsFirst.trim())){
						AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
						DateUtils.showErrorDialog(M03_I16_Reg_Register.this, "ErrUser", patientIsFirst.Memo, builder);
					} else {
						// 您是否要初診預約
						AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);

						builder.setMessage(getResources().getString(R.string.WantRegFirst));
						builder.setPositiveButton(
										getResources().getString(R.string.sure),
										new DialogInterface.OnClickListener() {//确定转到初诊预约
											public void onClick(DialogInterface dialog, int id) {
												goFirstVisit();
											}
										});
						builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(	DialogInterface dialog, int id) {
							}
						});
						builder.create();
						builder.show();
					}
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {
				// Uses the ID and birthday fixed above; patientIsFirst is read only after this
				// thread posts its message.
				patientIsFirst = netRegClient.getPatientIsFirst(hospitalId, idNumber, birthdayText);
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	private void registerReturnVisit() {
	    FlurryAgent.logEvent("return_visit");

		// 造空字串 準備給檢查用.
		registerResult = new CFirstRegister();
		getResources().getStringArray(R.array.idTypes_id);

		// Registration follows the same worker-thread and Handler pattern; the progress dialog is
		// dismissed before either outcome.
		progressDialog = ProgressDialog.show(M03_I16_Reg_Register.this, "", getString(R.string.loading), true);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				progressDialog.dismiss();

				// Only the exact value "Y" counts as success; anything else shows the server's
				// errorMessage.
				if (registerResult.isSuccess.equals("Y")) {	// Register success
					Bundle bundle = new Bundle();
					bundle.putString("hospitalID", hospitalId);
					bundle.putString("hospitalName", hospitalName);
					bundle.putString("divID", divId);
					bundle.putString("divCName", divName);
					bundle.putString("doctorCName", doctorName);
					bundle.putString("doctorID", doctorId);
					bundle.putString("OPDDate", opdDate);
					bundle.putString("OPDTimeID", opdTimeId);
					bundle.putString("roomCName", roomName);
					bundle.putString("roomID", roomId);

					bundle.putString("isSuccess", registerResult.isSuccess);
					bundle.putString("regCode", registerResult.regCode);
					bundle.putString("regNumber", registerResult.regNumber);
					bundle.putString("errorMessage", registerResult.errorMessage);
					bundle.putString("StatusMessage", registerResult.StatusMessage);
					bundle.putString("patNumber", registerResult.ChartNo);

					// 轉頁,進入報到資訊
					// Intent表示Activity之间的要执行的行为  
					bundle.putString("IDNO", registerResult.ChartNo);
					bundle.putString("IDType", "C");
					bundle.putString("Birthday", birthday);
					bundle.putString("Name", registerResult.PatientName);
					bundle.putString("isFirst", "N");
					Intent intent = new Intent();
					intent.setClass(M03_I16_Reg_Register.this, M03_I18_Reg_Finished.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else { // error detected
					AlertDialog.Builder builder = new AlertDialog.Builder(M03_I16_Reg_Register.this);
					builder.setTitle(R.string.registerFail);
					builder.setMessage(registerResult.errorMessage);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.create();
					builder.show();
				}
			}
		};

		Thread thread = new Thread() {
			public void run() {

				// The toggle is read on the worker thread and sent as "Y" or "N".
				String showFullName = showFullNameToggle.isChecked() == true ? "Y" : "N";
				registerResult = NetRegClient.repeatRegister(hospitalId, idNumber, idType, showFullName,
						opdDate, roomId, opdTimeId, doctorId);

				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	private void chooseSchedule() {
		// With available sessions, a single-choice dialog lists their labels. Tapping one copies
		// that index's fields from availableSchedules, redraws the session and closes the dialog.
		if (hasAvailableSchedule.equals("Y")) {
			new AlertDialog.Builder(this).setTitle("選擇日期")
					.setSingleChoiceItems(scheduleLabels, selectedIndex,
										new DialogInterface.OnClickListener() {
											public void onClick(	DialogInterface dialog, int whichButton) {
												selectedIndex = whichButton;
												divId = availableSchedules[selectedIndex].DeptCode;
												Log.v("divID", divId);
												roomId = availableSchedules[selectedIndex].roomID;
												opdDate = availableSchedules[selectedIndex].OPDDate;
												opdTimeId = availableSchedules[selectedIndex].OPDTimeID;
												Log.v("OPDTimeID", opdTimeId);
												roomName = availableSchedules[selectedIndex].roomCName;
												divName = availableSchedules[selectedIndex].DeptNameCHT;

												showSchedule();
												dialog.dismiss();
											}
										}).create().show();
		} else {
			// 您尚未選擇看診時段,是否要預約本醫師全院班表
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// With none available, confirming opens the schedule screen for this doctor;
			// cancelling does nothing.
			builder.setMessage(getResources().getString(R.string.ductorfull));
			builder.setPositiveButton(
							getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Bundle bundle = new Bundle();
									// The schedule screen lists this doctor's sessions at every
									// hospital: type "DOCT" and doctAllHos "Y".
									bundle.putString("hospitalID", hospitalId);
									bundle.putString("hospitalName", hospitalName);
									bundle.putString("type", "DOCT");
									bundle.putString("doctorID", doctorId);
									bundle.putString("doctorCName", doctorName);
									bundle.putString("divID", divId);
									bundle.putString("divCName", divName);
									bundle.putString("doctAllHos", "Y");
									Intent intent = new Intent();
									intent.setClass(M03_I16_Reg_Register.this,	M03_I01_Reg_schedule.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(	DialogInterface dialog, int id) {
						}
					});
			builder.create();
			builder.show();
		}
	}
	
	private void selectFamilyUser() {
		Bundle bundle = new Bundle();
		// "fun" = "reg" is passed to the family list, and request code 316 routes its result back
		// to onActivityResult.
		bundle.putString("fun", "reg");
		Intent i = new Intent();
		i.setClass(M03_I16_Reg_Register.this, M12_I02_My_Family_List.class);
		// 有回傳資料的狀態
		i.putExtras(bundle);
		startActivityForResult(i, 316);
	}
	
}
