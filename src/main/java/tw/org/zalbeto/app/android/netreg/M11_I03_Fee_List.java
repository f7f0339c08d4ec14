/*
 * Shows one patient's unpaid hospital bills, lets the user tick which ones to pay, choose a bank
 * account and a receipt address, and then submits the payment. onCreate reads the intent extras
 * and the scanned-bill cache kept in SharedPreferences, then loadPayInfos fetches bills on a
 * worker thread and returns control to the main thread through a Handler, which fills the list and
 * the fee totals. Row taps in FeeAdapter, and the bank, address and notice screens started for
 * results, update the shared fields clinicFee, selectedCount, checkedKeys, bankNo and payType,
 * which submitPayment reads once the user confirms. Scanning another bill restarts this same
 * activity with new extras, so scanned bills survive between instances only through the cache.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import tw.org.zalbeto.app.android.dataclass.CBank;
import tw.org.zalbeto.app.android.dataclass.CHospital;
import tw.org.zalbeto.app.android.dataclass.CPayInfo;
import tw.org.zalbeto.app.android.dataclass.CPayResult;

import scanner.QrScanner;

/**
 * Holds all screen state in fields; worker threads write payInfos, bank and payResults, and each
 * Handler, created on the main thread, reads them after its thread posts an empty message.
 */
public class M11_I03_Fee_List extends ActivityParent implements View.OnClickListener {

	// Variables
	public static String alertConfirmTimeKey = "Alert_confirm_time";
	public static String feeListEventKey = "Fee_list_time";
	private String hospitalId;
	private String hospitalName;
	private String idNumber;
	private String birthday;
	private String clinicNo;
	private String bankNo;
	private String bankName;
	private String bankAccount;
	private String zip; // 郵遞區號前3碼
	private String mailAddress;
	/**
	 * Read from the intent: "S" shows the next-scan button and turns on the scan checks in
	 * loadPayInfos, while null means the bills were looked up by manual entry.
	 */
	private String type; // S:scan
	private String cityPosition;
	private String cityDivPosition;
	private String checked;
	/**
	 * Sent as the payment type; onActivityResult sets it to "AppWithAdminFee" when the address
	 * screen returns Checked as "true", and to "1" otherwise.
	 */
	private String payType = "1";
	/**
	 * True from the confirmation until submitPayment's handler runs; while it is true,
	 * onBackPressed ignores the back key.
	 */
	private boolean paying = false;

	private ProgressDialog progressDialog = null;

	/**
	 * Bills on screen; FeeAdapter rows and the keys in checkedKeys refer to entries by their index
	 * in this array.
	 */
	private CPayInfo payInfos[];
	/**
	 * Filled by the payment call on the worker thread; only the first entry is read.
	 */
	private CPayResult payResults[];
	private CBank bank;
	private CHospital hospital;

	/**
	 * Bills gathered from earlier scans, restored in onCreate from the "myScan" preference and
	 * saved back after each new scan, so successive scans accumulate across restarts of this
	 * activity.
	 */
	private ArrayList cachedPayInfos;
	/**
	 * Selected rows, keyed and valued by the row index as a string, e.g. "0" for the first bill;
	 * submitPayment walks its keys to build the list of bills to pay.
	 */
	private HashMap checkedKeys;
	private int clinicFee; // 已選帳單金額合計
	private int selectedCount; // 選擇筆數
	private int lockedCount; // 鎖定筆數
	/**
	 * While true, every layout pass scrolls the page to the top; a row tap or a bank or address
	 * result sets it false so later layouts keep the user's place.
	 */
	private boolean autoScroll = true;

	private ListView feeListView;

	// Controls
	private Button backButton;
	private Button nextButton;
	private Button payButton;
	private LinearLayout bankLayout;
	private TextView patientHeader;
	private TextView clinicFeeText;
	private TextView adminFeeText;
	private TextView bankFeeText;
	private TextView totalFeeText;
	private TextView totalCountText;
	private TextView bankText;
	private ScrollView scrollView;

	/**
	 * Fetches the bank record on a worker thread, then on the main thread shows its fee and
	 * recomputes the total as clinic fee text plus bank fee text, e.g. 300 and 15 give 315. The
	 * modal progress dialog blocks input until the handler dismisses it.
	 */
	@SuppressWarnings("unchecked")
	private void loadBankFee(String bankNo) {
		NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(M11_I03_Fee_List.this, "",
				getString(R.string.loading), true);

		final NetRegClient finalClient = client;
		final String finalBankNo = bankNo;

		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressDialog.dismiss();
				bankFeeText.setText(bank.bankFee);
				totalFeeText.setText(String.valueOf(Integer
						.parseInt(clinicFeeText.getText().toString())
						+ Integer.parseInt(bankFeeText.getText().toString())));
			}
		};

		new Thread() {
			public void run() {
				bank = finalClient.getBankByHospital(hospitalId, finalBankNo,
						"zh-TW", "", Md5Util.getAuthKey()); // 取得行庫資訊
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 啟動QRScanner掃描器 與網路檢測
	private void startScan() {
		// Without a network connection an error dialog appears and no scanner starts, since a
		// scanned bill has to be fetched from the server. The scan result comes back through the
		// last branch of onActivityResult.
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder nnetwork = new AlertDialog.Builder(M11_I03_Fee_List.this);
			String nnet = "Err01";
			DateUtils.showErrorDialog(getApplicationContext(), "", nnet, nnetwork);
			return;
		}
		
		QrScanner scanner = new QrScanner(M11_I03_Fee_List.this);// 產生一個掃描物件
		scanner.setDesiredBarcodeFormats(QrScanner.CODE_TYPES);// 設定條碼格式
		scanner.setCameraId(0);// 設定相機編號
		// 設定掃描畫面
		scanner.setCaptureActivity(CaptureActivityAnyOrientation.class);
		scanner.setBeepEnabled(true);
		scanner.initiateScan();// 呼叫掃描器
	}

	/**
	 * Empties every entry in the "myScanFile" preferences, dropping the cached scanned bills so
	 * the next visit starts with an empty list; commit writes synchronously.
	 */
	private void clearScanFile() {
		SharedPreferences myScanFile = getSharedPreferences("myScanFile", MODE_PRIVATE);
        SharedPreferences.Editor myScanEditor = myScanFile.edit();
		try {
			myScanEditor.clear();
		} catch (Exception e) {

			e.printStackTrace();
		}
        myScanEditor.commit();
	}

	/**
	 * Opens the bank account screen with the current bank values and ID number; its result returns
	 * under code 103, which stores the new bank and reloads the bank fee.
	 */
	private void openBankAccount() {
		if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
			AlertDialog.Builder nnetwork = new AlertDialog.Builder(M11_I03_Fee_List.this);
			String nnet = "Err01";
			DateUtils.showErrorDialog(getApplicationContext(), nnet, "", nnetwork);
			return;
		}

		FlurryAgent.logEvent("bank");
		Bundle bundle = new Bundle();
		bundle.putString("BankNo", bankNo);
		bundle.putString("BankName", bankName);
		bundle.putString("BankAccount", bankAccount);
		bundle.putString("IDNumber", idNumber);
		Intent intent = new Intent(M11_I03_Fee_List.this, M12_I04_Account_Setting.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 103);
	}

	/**
	 * Picks the source of bills from clinicNo: a scanned code (anything but "again") is checked
	 * against the cache and fetched, "again" reuses the cache, and null means manual entry by ID
	 * and birthday. The fetch runs on a worker thread and the handler below validates the result
	 * and fills the screen.
	 */
	@SuppressWarnings("unchecked")
	private void loadPayInfos() {
		if ((clinicNo != null) && !(clinicNo.equalsIgnoreCase("again"))) {

				/*不是同一個人的掃描判斷*/
			if (cachedPayInfos.size() > 0) {
				// A new scan must belong to the patient of the cached bills: the first cached
				// bill's chartNo is compared with the incoming ID number, and on a mismatch the
				// activity closes after the dialog.
				if (!((CPayInfo) cachedPayInfos.get(0)).chartNo
						.equalsIgnoreCase(idNumber)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							M11_I03_Fee_List.this);
					dialog.setMessage(R.string.NeedTheSame);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					dialog.create();
					dialog.show();
					return;
				}
			}

			/*判斷是否連續掃兩次以上*/
			for (int i = 0; i < cachedPayInfos.size(); i++) {
				// A bill already in the cache is refused; the dialog reopens this activity with
				// clinicNo "again", which shows the cached list without a network call.
				if (((CPayInfo) cachedPayInfos.get(i)).clinicNo
						.equalsIgnoreCase(clinicNo)) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							M11_I03_Fee_List.this);
					dialog.setMessage(R.string.DontScanAgain);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									Bundle bundle = new Bundle();
									bundle.putString("hospitalID",
											hospitalId);
									bundle.putString("IDNumber", idNumber);
									bundle.putString("clinicNo", "again");
									bundle.putString("type", "S");
									Intent intent = new Intent(
											M11_I03_Fee_List.this,
											M11_I03_Fee_List.class);
									intent.putExtras(bundle);
									
									startActivity(intent);

									finish();
								}
							});
					dialog.create();
					dialog.show();
					return;
				}
			}
		}

		/* Begin 判斷來源目的是為何 */
		NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(M11_I03_Fee_List.this, "",
				getString(R.string.loading), true);

		final NetRegClient finalClient = client;
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				progressDialog.dismiss();

				// A server error shows its message, and closing that dialog ends the activity when
				// no bills came back. For manual entry (null clinicNo) the handler stops here,
				// while scanned entries go on to the checks below.
				if ((finalClient.errorCode != null)
						&& !(finalClient.errorCode.equals(""))) {
					progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							M11_I03_Fee_List.this);
					dialog.setMessage(finalClient.errorMessage);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (payInfos.length == 0) {
										finish();
									}

								}
							});
					dialog.create();
					dialog.show();
					if (clinicNo == null) {
						return;
					}

				}
				/* 掃描的帳單已鎖定 */
				if ((type != null) && (type.equalsIgnoreCase("S"))
						&& (payInfos.length > 0)
						&& (payInfos[0].lockYN.equalsIgnoreCase("Y"))) {

					// Reached when the scanned bill is locked (lockYN "Y"); such a bill was not
					// added to the cache, and confirming either reopens the activity on the cached
					// list with "again" or, when the cache is empty, just closes it.
					AlertDialog.Builder msg = new AlertDialog.Builder(
							M11_I03_Fee_List.this);

					String errMsg = getResources().getString(R.string.ThisErr);
					String present = getResources().getString(R.string.Present);
					msg.setTitle(errMsg);
					msg.setMessage(present);
					msg.setPositiveButton(getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(cachedPayInfos.size() != 0){
									Bundle bundle = new Bundle();
									bundle.putString("hospitalID",
											hospitalId);
									bundle.putString("IDNumber", idNumber);
									bundle.putString("clinicNo", "again");
									bundle.putString("type", "S");
									Intent intent = new Intent(
											M11_I03_Fee_List.this,
											M11_I03_Fee_List.class);
									intent.putExtras(bundle);

									startActivity(intent);
									}
									finish();
								}
							});
					msg.create();
					msg.show();

				} else if (((payInfos.length > 0) && (clinicNo == null) 
						&& (type == null) && (!payInfos[0].birthday
								.equalsIgnoreCase(birthday)))) {

					// For manual entry, the birthday typed in must equal the first bill's
					// birthday, compared without case; otherwise the screen closes after the
					// dialog.
					progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							M11_I03_Fee_List.this);
					dialog.setMessage(R.string.birthErr);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					dialog.create();
					dialog.show();
					return;
				} else if (payInfos.length != 0) {
					// 帳單資料
					patientHeader.setText(payInfos[0].patientName + "共有"
							+ payInfos.length + "筆待繳費用 :");

						// Each unlocked bill starts selected: its index goes into checkedKeys and
						// its payAmt into clinicFee, while a locked bill only raises lockedCount.
						// With amounts 300 and 150 and the second locked, clinicFee is 300,
						// lockedCount 1 and selectedCount 1.
						for (int i = 0; i < payInfos.length; i++) {
							if (!payInfos[i].lockYN.equalsIgnoreCase("Y")) {
								checkedKeys.put(String.valueOf(i), String.valueOf(i));
								clinicFee += Integer.parseInt(payInfos[i].payAmt);
							} else{
								lockedCount += 1;
							}
						}
						selectedCount = payInfos.length - lockedCount; // 選擇筆數
						totalCountText.setText("共" + selectedCount + "筆  " + getResources().getString(R.string.total));

					// 門診

					clinicFeeText.setText(String.valueOf(clinicFee));

					// The list sits inside the ScrollView, so its height is set to the sum of its
					// rows instead of letting it scroll on its own.
					FeeAdapter adapter = new FeeAdapter(M11_I03_Fee_List.this);
					feeListView.setAdapter(adapter);
					adjustListHeight(feeListView);

					// The bank fee arrives asynchronously; the total set just below uses the bank
					// fee text already on screen, and loadBankFee's handler recomputes it once the
					// fee arrives.
					if (bankNo != null) {
						loadBankFee(bankNo);
					}

					totalFeeText.setText(String.valueOf(Integer
							.parseInt(clinicFeeText.getText().toString())
							+ Integer.parseInt(bankFeeText.getText().toString())));

					// Warns how many bills are locked; those rows show the alarm icon and cannot
					// be selected.
					if (lockedCount > 0) {
						AlertDialog.Builder msg = new AlertDialog.Builder(
								M11_I03_Fee_List.this);
						String errMsg = "您有" + String.valueOf(lockedCount) + "筆資料異常";
						String present = getResources().getString(
								R.string.Present);
						msg.setTitle(errMsg);
						msg.setMessage(present);
						msg.setPositiveButton(
								getResources().getString(R.string.sure),
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface arg0,
											int arg1) {
									}
								});

						msg.create();
						msg.show();
					}

				} else {
					// No bills were returned, so the screen closes after the notice.
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							M11_I03_Fee_List.this);
					dialog.setMessage(R.string.noDataFound);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});

					dialog.create();
					dialog.show();
				}
			}
		};

		new Thread() {
			public void run() {
				String strBirthday = birthday;

				if (clinicNo != null) {
					if (!(clinicNo.equalsIgnoreCase("again"))) {
						// A fresh scan fetches only that clinic number; the returned idNum
						// replaces idNumber so later calls use the server's patient ID, and an
						// unlocked bill is appended to the cache.
						payInfos = finalClient.getPayInfo(hospitalId,
								idNumber, clinicNo, strBirthday, "N",
								"zh-TW", "", Md5Util.getAuthKey());
											/*把scan到的資料存到sharefile裡面*/
						if (payInfos.length > 0) {
							idNumber = payInfos[0].idNum;
							if (!payInfos[0].lockYN.equalsIgnoreCase("Y")) {
									cachedPayInfos.add(payInfos[0]);
							}
						}
						// The whole cache, new bill included, is serialized into the "myScan"
						// preference so the next instance restores it in onCreate.
						SharedPreferences myScanFile = getSharedPreferences(
								"myScanFile", MODE_PRIVATE);
						SharedPreferences.Editor myScanEditor = myScanFile.edit();
						try {
							myScanEditor.putString("myScan", SerialCodec.serialize(cachedPayInfos));
						} catch (Exception e) {

							e.printStackTrace();
						}
						myScanEditor.commit();
						try {
							// For an unlocked scan the screen lists all cached bills; a locked one
							// stays a one-entry array so the handler can detect the lock through
							// payInfos[0].
							if (!payInfos[0].lockYN.equalsIgnoreCase("Y")) {
								payInfos = (CPayInfo[]) cachedPayInfos
										.toArray(new CPayInfo[cachedPayInfos
												.size()]);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
				} else {
						//再次顯示時使用已儲存的掃描資料
					try {
						// clinicNo "again": the cached bills are shown as they are, without a
						// server call.
						payInfos = (CPayInfo[]) cachedPayInfos
								.toArray(new CPayInfo[cachedPayInfos.size()]);

					} catch (Exception e) {

						e.printStackTrace();
					}
				}
			}else{

					//手動輸入
					payInfos = finalClient.getPayInfo(hospitalId, idNumber, "",
							strBirthday, "N", "zh-TW", "", Md5Util.getAuthKey());

				}
					// Posted at the end of the run so the handler runs on the main thread and
					// dismisses the progress dialog.
					handler.sendEmptyMessage(0);
			}
		}.start();
	}

	// 繳費發動
	private void confirmPayment() {
		// Runs after the payment notice returns OK. The clinic fee text must be above zero,
		// meaning at least one bill is selected, and a bank must be set before the confirmation
		// listing clinic, bank and total fees appears.
		if (Integer.parseInt(clinicFeeText.getText().toString()) <= 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					M11_I03_Fee_List.this);
			dialog.setMessage(R.string.PleaseSelectData);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			dialog.create();
			dialog.show();
			return;
		}

		if (bankNo != null) {
			AlertDialog.Builder msg = new AlertDialog.Builder(M11_I03_Fee_List.this);
			String errMsg = getResources().getString(R.string.RealyPay);
			String present = getResources().getString(R.string.clinicFee) + clinicFeeText.getText().toString() + "\n" + 
							 getResources().getString(R.string.bankFee) + bankFeeText.getText().toString() + "\n" + 
							 getResources().getString(R.string.totalFee)+ totalFeeText.getText().toString() + getResources().getString(R.string.yan);
			msg.setTitle(errMsg);
			msg.setMessage(present);
			msg.setPositiveButton(getResources().getString(R.string.sure),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							// On confirmation the scan cache is cleared, paying blocks the back
							// key, and the payment starts on a worker thread; the preferences are
							// cleared once more afterwards.
							FlurryAgent.logEvent("Alert_confirm");
							clearScanFile();
							paying = true;
							submitPayment();
								SharedPreferences myCustomerFile = getSharedPreferences(
										"myScanFile", MODE_PRIVATE);
								SharedPreferences.Editor myScanFile = myCustomerFile.edit();
							try {
										myScanFile.clear();
										
							} catch (Exception e) {
								e.printStackTrace();
							}
								myScanFile.commit();
						}
					});
			msg.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
						}
					});
			msg.create();
			msg.show();
		} else {
			// No bank yet, so the user is asked to enter an account and nothing is sent.
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					M11_I03_Fee_List.this);
			dialog.setMessage(R.string.PleaseInputAccount);
			dialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			dialog.create();
			dialog.show();
		}
	}

	// 依所有項目的高度設定ListView高度
	public static void adjustListHeight(ListView listView) {
		// Each row is built through the adapter and measured against the list's current width as
		// an upper bound, with the previous row view handed back for reuse. The height is the sum
		// of row heights plus one divider between each pair, e.g. three rows of 100 with a 2 pixel
		// divider give 300 + 2 × 2 = 304.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		View listItemView = null;
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				View.MeasureSpec.AT_MOST);

		// Measure each list item and add each item height and the dividers
		// height
		for (int i = 0; i < listAdapter.getCount(); i++) {
			listItemView = listAdapter.getView(i, listItemView, listView);
			// Only the first row gets layout params here; FeeAdapter hands the same view back for
			// the later rows.
			if (i == 0)
				listItemView.setLayoutParams(new ViewGroup.LayoutParams(
						widthMeasureSpec, ViewGroup.LayoutParams.WRAP_CONTENT));
			listItemView.measure(widthMeasureSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += listItemView.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();

	}

	/**
	 * Row views looked up once when a row is inflated and kept in the row's tag, so recycled rows
	 * skip findViewById.
	 */
	public final class ViewHolder {
		ImageView checkImage;
		TextView dateText;
		TextView noonTypeText;
		TextView divText;
		TextView doctorText;
		TextView sumText;
	}

	/**
	 * Adapter over payInfos, one row per bill; getItem and getItemId return fixed values, and rows
	 * read payInfos by position directly.
	 */
	private class FeeAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FeeAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return payInfos.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.m11_i03_fee_list_item,
						null);

				holder = new ViewHolder();
				holder.checkImage = (ImageView) convertView
						.findViewById(R.id.img_m11i03_imageCheck);

				holder.dateText = (TextView) convertView
						.findViewById(R.id.txt_m11i03_item_date);
				holder.noonTypeText = (TextView) convertView
						.findViewById(R.id.txt_m11i03_item_noonType);
				holder.divText = (TextView) convertView
						.findViewById(R.id.txt_m11i03_item_div);
				holder.doctorText = (TextView) convertView
						.findViewById(R.id.txt_m11i03_item_doctor);
				holder.sumText = (TextView) convertView
						.findViewById(R.id.txt_m11i03_sum);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every field is refilled on each call, since a recycled view still shows the previous
			// bill.
			holder.dateText
					.setText(DateUtils.formatRocDateWithWeekday(
							getApplicationContext(),
							payInfos[position].opdDate, 0,
							4));
			holder.noonTypeText.setText(payInfos[position].opdTimeName);
			holder.divText.setText(payInfos[position].deptName);
			holder.doctorText.setText(payInfos[position].doctorName);
			holder.sumText.setText(payInfos[position].payAmt);

			// The image's tag records which drawable it shows: alarm for a locked bill, otherwise
			// check or uncheck from isCheck. The click handler below branches on that tag rather
			// than on the bill.
			if (payInfos[position].lockYN.equalsIgnoreCase("Y")) {
				holder.checkImage
						.setTag(R.drawable.alarm1);
				holder.checkImage
						.setImageResource(R.drawable.alarm1);
			} else {
				int checkRes = payInfos[position].isCheck ? R.drawable.check
								: R.drawable.uncheck;
				holder.checkImage
				.setTag(checkRes);
				holder.checkImage
						.setImageResource(checkRes);
			}
			final ViewHolder clickHolder = holder;
			holder.checkImage.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Stops the automatic scroll to the top so the layout pass after this change
					// keeps the user's place.
					autoScroll = false;
					String key = String.valueOf(position);
					if (((Integer)clickHolder.checkImage.getTag()) == R.drawable.alarm1) {
						AlertDialog.Builder msg = new AlertDialog.Builder(
								M11_I03_Fee_List.this);

						String errMsg = getResources().getString(R.string.ThisErr);
						String present = getResources().getString(R.string.Present);
						msg.setTitle(errMsg);
						msg.setMessage(present);
						msg.setPositiveButton(getResources().getString(R.string.sure),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						msg.create();
						msg.show();
					} else if (((Integer) clickHolder.checkImage.getTag()) == R.drawable.uncheck) {
						// Unchecked to checked: the bill is marked, and if its index is not yet in
						// checkedKeys its amount is added and the count raised, so a repeated tap
						// cannot add it twice.
						clickHolder.checkImage
								.setTag((R.drawable.check));
						clickHolder.checkImage
						.setImageResource(R.drawable.check);
							clickHolder.checkImage
									.setTag(R.drawable.check);
							payInfos[position].isCheck = true;

						if (!checkedKeys.containsKey(key)) {
							checkedKeys.put(key, key);
							clinicFee += Integer
									.parseInt(payInfos[position].payAmt);
							selectedCount += 1;
						}
					} else {
							// Checked to unchecked happens only when the index is in checkedKeys,
							// so only a selected bill's amount is subtracted.
							if (checkedKeys.containsKey(key)) {
								clickHolder.checkImage
										.setTag((R.drawable.uncheck));
								clickHolder.checkImage
								.setImageResource(R.drawable.uncheck);
									clickHolder.checkImage
											.setTag(R.drawable.uncheck);
									payInfos[position].isCheck = false;
								checkedKeys.remove(key);
								clinicFee -= Integer
										.parseInt(payInfos[position].payAmt);
								selectedCount -= 1;
							}
						}

					// Totals are recomputed from the new clinicFee plus the bank fee on screen,
					// e.g. 300 + 150 with a fee of 15 shows 465.
					clinicFeeText.setText(String.valueOf(clinicFee));
					totalFeeText.setText(String.valueOf(Integer
							.parseInt(clinicFeeText.getText().toString())
							+ Integer.parseInt(bankFeeText.getText().toString())));
					totalCountText.setText("共" + selectedCount + "筆  " + getResources().getString(R.string.total));
				}
			});

			return convertView;
		}
	}

	/**
	 * Sends the selected bills to the payment API on a worker thread and reports the outcome on
	 * the main thread, where paying is reset.
	 */
	@SuppressWarnings("unchecked")
	private void submitPayment() {
		NetRegClient client = new NetRegClient();
		progressDialog = ProgressDialog.show(M11_I03_Fee_List.this, "",
				getString(R.string.PayAlert), true);

		final NetRegClient finalClient = client;
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				paying = false;
				// A non-empty errorCode means the call itself failed; otherwise the first result's
				// isSuccess chooses between the failure message and the success dialog.
				if (!finalClient.errorCode.equals("")) {
					progressDialog.dismiss();
					AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I03_Fee_List.this);
					DateUtils.showErrorDialog(getApplicationContext(),
							finalClient.errorCode, finalClient.errorMessage,
							dialog);
				} else {

					progressDialog.dismiss();
					final String title = getResources().getString(R.string.PaySuccess);
					if (payResults[0].isSuccess.equalsIgnoreCase("N")) {
					AlertDialog.Builder msg = new AlertDialog.Builder(
							M11_I03_Fee_List.this);

					String errMsg = getResources().getString(R.string.PayFail);
					String errorMessage = payResults[0].errorMessage;
					msg.setTitle(errMsg);
					msg.setMessage(errorMessage);
					msg.setPositiveButton(
							getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
					msg.create();
						msg.show();
					} else {
					AlertDialog.Builder msg = new AlertDialog.Builder(
							M11_I03_Fee_List.this);

					String errMsg = title;
					String successMessage = "";
					msg.setTitle(errMsg);
					msg.setMessage(successMessage);
					msg.setPositiveButton(
							getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									// On success, OK opens the query screen with the transaction
									// number, the bank message, the serialized bills, the selected
									// clinic numbers joined by commas, and type "A".
									Bundle bundle = new Bundle();
									bundle.putString("hospitalID",hospitalId);
									bundle.putString("hospitalName",hospitalName);
									bundle.putString("IDNumber", idNumber);
									bundle.putString("Birthday", birthday);
									bundle.putString("AppSeqNo",payResults[0].transNo);
									bundle.putString("transInfo",payResults[0].bankMsg); 
									try {
										bundle.putString("strMyPayInfoList", SerialCodec.serialize(payInfos));
									} catch (Exception e) {
										
										e.printStackTrace();
									}
									// Unlike the request body, this list holds clinic numbers
									// only, e.g. "A1,A2".
									String clinicNoList = "";
									Iterator it = checkedKeys.keySet().iterator();
									while (it.hasNext()) {
										if (!clinicNoList.equalsIgnoreCase("")) {
											clinicNoList += ",";
										}
										clinicNoList += payInfos[Integer.parseInt((String)it.next())].clinicNo;
									}
									bundle.putString("clinicNoList",
											clinicNoList);
									bundle.putString("type", "A"); // 繳費完成後跳離
									Intent intent = new Intent(
											M11_I03_Fee_List.this,
											M11_I06_Query.class);
									intent.putExtras(bundle);
									startActivity(intent);
								}
							});
					msg.create();
						msg.show();
					}

				}
			}
		};

		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {

				// Builds "clinicNo:payAmt" pairs for the selected rows, comma separated, e.g.
				// "A1:300,A2:150"; the order follows HashMap iteration, not row order.
				String clinicNoList = "";
				Iterator it = checkedKeys.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					Log.d("pay", key);
					if (!clinicNoList.equalsIgnoreCase("")) {
						clinicNoList += ",";
					}
					clinicNoList += payInfos[Integer.parseInt(key)].clinicNo;
					clinicNoList += ":"+ payInfos[Integer.parseInt(key)].payAmt;
				}
				// The bank and total fees come from the screen text, and only the first three
				// characters of bankNo are sent, along with bankAccount.
				payResults = finalClient.payment(hospitalId, "APP",
						clinicNoList, bankFeeText.getText().toString(),
						totalFeeText.getText().toString(), payType, "",
						idNumber, bankNo.substring(0, 3), bankAccount, "zh-TW",
						"", Md5Util.getAuthKey()); // 繳費行為API

				handler.sendEmptyMessage(0);
			}
		}.start();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, a cancelled scan among them, leave the screen unchanged.
		if (resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			// From the bank screen: the label shows bankNo from its fourth character on, e.g.
			// "0121234" shows "1234", and the fee is reloaded for the new bank.
			if (requestCode == 103) {
				bankNo = extras.getString("BankNo");
				bankAccount = extras.getString("BankAccount");
				bankText.setText(bankNo.substring(3, bankNo.length()));

				loadBankFee(bankNo);
			} else if (requestCode == 104) {
				// From the address screen: the postal code keeps at most three characters, e.g.
				// "10048" becomes "100".
				zip = extras.getString("Zip");
				if ((zip != null) && (zip.length() > 3))
					zip = zip.substring(0, 3); // 取前3碼
				cityPosition = extras.getString("CityPosition");
				cityDivPosition = extras.getString("CityDivPosition");
				mailAddress = extras.getString("MailAddress");
				checked = extras.getString("Checked");
				// Checked "true" selects the payment type with the admin fee and shows yes; the
				// total shown is still clinic fee plus bank fee.
				if (checked.equalsIgnoreCase("true")) {
					// payType is reset to "1" if a later result comes back unchecked.
					payType = "AppWithAdminFee";
					adminFeeText.setText(getResources().getString(R.string.yes));
				} else {
					payType = "1";
					adminFeeText.setText(getResources().getString(R.string.no));
				}
				totalFeeText.setText(String.valueOf(Integer
						.parseInt(clinicFeeText.getText().toString())
						+ Integer.parseInt(bankFeeText.getText().toString())));
			} else if (requestCode == 107) {
				// The payment notice was accepted, so the confirmation flow starts; returning here
				// skips the autoScroll reset.
				confirmPayment();
				return;
			} else {
				// Any other request code is taken as a scan result, which must be exactly 20
				// characters long; otherwise a centered message appears and OK reopens the
				// scanner.
				String contents = data.getStringExtra("SCAN_RESULT");

				if (contents.length() != 20) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(M11_I03_Fee_List.this);
					dialog.setMessage(R.string.scanErr);
					dialog.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startScan();
								}
							});	
					dialog.create();
				    Dialog d = dialog.show();
					//置中顯示
					TextView messageText = (TextView)d.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);
				    d.show();
					return;
				}

				// A valid code restarts this activity as a scan: the whole code becomes clinicNo
				// and its last eight characters, from index 12, become IDNumber, which
				// loadPayInfos checks against the cached patient.
				Bundle bundle = new Bundle();
				bundle.putString("hospitalID", hospitalId);
				bundle.putString("IDNumber", contents.substring(12)); 											// 條碼解析取得
				bundle.putString("clinicNo", contents); 														// 條碼解析取得
				bundle.putString("type", "S");
				Intent intent = new Intent(M11_I03_Fee_List.this,
						M11_I03_Fee_List.class);
				intent.putExtras(bundle);
				
				startActivity(intent);
				finish();
				return;
			}
			// Reached only after the bank or address result, so the next layout keeps the scroll
			// position.
			autoScroll = false;
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while a payment request is in flight.
		if (!paying) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay: // 繳費
		{
			// Logs the entry type and starts a timed event, then shows the payment notice; the
			// payment proceeds only when that screen returns RESULT_OK under code 107.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pay", Integer.toString(M11_I01_Payment_Main.entryType));
			FlurryAgent.logEvent("pay", map);
			FlurryAgent.logEvent("ALERT_CONFIRM_TIME", true);
			startActivityForResult(new Intent(this, M11_I07_PayNotice.class), 107);

			break;
		}

		case R.id.btn_m11i03_back: // 返回
			// Leaving through this button discards the cached scans, while the system back key
			// finishes without clearing them.
			clearScanFile();
			finish();
			break;
		case R.id.btn_m11i03_next: // 繼續掃描
			startScan();
			break;
		case R.id.ll_m11i03_Bank:
			openBankAccount();

			break;
		case R.id.ll_m11i03_Address: // 郵寄收據地址
		{
			// The address screen receives the current selections so it can show them; its result
			// returns under code 104.
			Intent intent = new Intent(this, M11_I04_Address.class);
			intent.putExtra("hospitalID", hospitalId);
			intent.putExtra("CityPosition", cityPosition);
			intent.putExtra("CityDivPosition", cityDivPosition);
			intent.putExtra("MailAddress", mailAddress);
			startActivityForResult(intent, 104);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m11_i03_fee_list);
		
		
		
		SharedPreferences myScanFile = getSharedPreferences("myScanFile", MODE_PRIVATE);
        try {
			// Restores the scanned-bill cache; when the key is missing, the default is a
			// serialized empty list, so the cache starts empty.
			cachedPayInfos = (ArrayList) SerialCodec.deserialize(myScanFile.getString("myScan", SerialCodec.serialize(new ArrayList())));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Selections and counters start empty before loadPayInfos adds to them.
		checkedKeys = new HashMap();
		clinicFee = 0;
		selectedCount = 0;
		lockedCount = 0;
		Bundle bundle = this.getIntent().getExtras();
		this.type = bundle.getString("type");
		 // Only a scanned entry shows the button for scanning another bill.
		 if(type != null){
				 if(type.equalsIgnoreCase("S")){
				 this.nextButton = (Button) this
							.findViewById(R.id.btn_m11i03_next);
				 	this.nextButton.setVisibility(View.VISIBLE);
					this.nextButton.setOnClickListener(this);
				 }
		}
		// ----- Init. variables -----
		hospitalId = bundle.getString("hospitalID");
		hospitalName = bundle.getString("hospitalName");
		idNumber = bundle.getString("IDNumber");

		birthday = bundle.getString("Birthday");
		clinicNo = bundle.getString("clinicNo");

		bankNo = bundle.getString("BankNo");
		bankAccount = bundle.getString("BankAccount");
		bankName = bundle.getString("BankName");
		bankText = (TextView) this.findViewById(R.id.txt_m11i03_Bank);

		if (bankName != null) {
			bankText.setText(bankName);
		}
		

		// ----- Init. controls -----
		this.backButton = (Button) this.findViewById(R.id.btn_m11i03_back);
		this.backButton.setOnClickListener(this);

		this.payButton = (Button) this.findViewById(R.id.btn_pay);
		this.payButton.setOnClickListener(this);

		this.bankLayout = (LinearLayout) this
				.findViewById(R.id.ll_m11i03_Bank);
		this.bankLayout.setOnClickListener(this);
		this.findViewById(R.id.ll_m11i03_Address).setOnClickListener(this);
		this.adminFeeText = (TextView) this.findViewById(R.id.txt_m11i03_admin_fee);

		this.patientHeader = (TextView) this.findViewById(R.id.textView1);
		this.clinicFeeText = (TextView) this.findViewById(R.id.txt_m11i03_sum);

		this.bankFeeText = (TextView) this
				.findViewById(R.id.txt_m11i03_bank_fee);

		this.totalFeeText = (TextView) this
				.findViewById(R.id.txt_m11i03_total_fee);
		this.totalCountText = (TextView) this.findViewById(R.id.txt_total);

		this.feeListView = (ListView) this
				.findViewById(R.id.lst_m11i03_feelist);

		scrollView = (ScrollView) this
				.findViewById(R.id.sv_m11i03_1);
		// Each global layout scrolls to the top while autoScroll is true, so the page opens at the
		// patient header after the list height changes.
		ViewTreeObserver vto = scrollView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (autoScroll) {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			}
		});

		// ----- Init. -----
		bank = new CBank();
		// bank and hospital start as empty records; loadBankFee later replaces bank with the
		// server's record.
		hospital = new CHospital();

		// ----- Process -----
		loadPayInfos();
	}

}
