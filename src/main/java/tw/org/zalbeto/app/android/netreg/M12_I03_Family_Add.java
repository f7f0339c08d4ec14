/*
 * Lets the user add or edit one family member's record (name, ID, birthday, photo, payout account
 * and ID verification) and stores it in a map kept as one serialized string under key "myFamily"
 * of the "myFamilyFile" preferences. onCreate loads that map and, when an "IDNumber" extra is
 * given, fills the form from that entry with the ID partly masked. Bank setup, ID verification,
 * camera and gallery run as child activities under request codes 100, 300, 888 and 999, and
 * onActivityResult folds their results into fields. save decides whether a changed ID must first
 * lose or redo its verification, then saveFamily rewrites the map entry, persists the whole map
 * and returns RESULT_OK to the caller.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import picker.DatePickCallback;

import logging.ErrorLogger;

import tw.org.zalbeto.app.android.dataclass.CFamilyInfo;
import tw.org.zalbeto.app.android.netreg.Model.ValidIDorRCNumber;

public class M12_I03_Family_Add extends ActivityParent implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Every saved member keyed by ID number; loaded from preferences in onCreate and written back
     * whole by saveFamily.
     */
    private HashMap familyMap;
    private Button backButton, mainButton, saveButton, takePicButton, photoButton,birthdayButton;
    private TextView bankAccountText, floorInfoText, certifyText ;
    private EditText nameEdit, idNumberEdit;
    private ImageView photoView;
    private LinearLayout setAccountRow, certifyRow;
    /**
     * originalIdNumber is the key of the entry being edited (null when adding) and is used in
     * place of the masked text in idNumberEdit; bankNo holds bank code and name joined, the first
     * three characters being the code; birthdayDate is the picker's value as yyyyMMdd.
     */
    private String mode, hospitalId, originalIdNumber, idType, birthdayDate,  bankNo , bankAccount,authCode;
    /**
     * Verification flag: "Y" after a successful verification, "N" otherwise; copied to isAuth on
     * save.
     */
    private String certifyStatus = "N";

    /**
     * @see  選擇入帳帳戶
     */
    private void openAccountSetting() {
        // 先確認網路連線
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            // Offline: show the shared error dialog and open nothing.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01","",dialog);
            return;
        }

        // 如果必填欄位還沒填，先停住，強制使用者填了再走.
        if ( !validateInput())
            return;

        // The account screen gets the ID field text as it stands, masked or not; its result comes
        // back under request code 100.
        Bundle bundle = new Bundle();
        bundle.putString("IDNumber",idNumberEdit.getText().toString().trim());
        Intent intent = new Intent(M12_I03_Family_Add.this,M12_I04_Account_Setting.class);
        intent.putExtras(bundle);
        startActivityForResult(intent,100);
    }

    /**
     * @see 身分證號碼驗證
     */
    private void openCertify(){
        // 先確認網路連線
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01","",dialog);
            return;
        }

        // 如果必填欄位還沒填，先停住，強制使用者填了再走.
        if( !validateInput())
            return;

        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("Name", nameEdit.getText().toString().trim());
        // A field containing "*" is the untouched masked display, so the full originalIdNumber is
        // sent; otherwise the typed ID is sent.
        bundle.putString("IDNumber", idNumberEdit.getText().toString().contains("*") ? originalIdNumber : idNumberEdit.getText().toString().trim());
        bundle.putString("Birthday", birthdayButton.getText().toString().trim());
        Intent intent = new Intent(M12_I03_Family_Add.this, M12_I07_Certify.class);
        intent.putExtras(bundle);
        // The verification result comes back under 300 and is handled in onActivityResult.
        startActivityForResult(intent, 300);
    }

    /**
     * 開啟日期選擇器，選擇日期
     */
    private void pickBirthday() {
        DateUtils.DialogHelper.showDatePicker(M12_I03_Family_Add.this, birthdayDate, new DatePickCallback() {
            @Override
            public void onDatePicked(int year,int month, String date) {
                // A null or empty date from the picker leaves both the stored value and the button
                // text as they were.
                if (date != null && !date.equals("")) {
                    String dateFMT = "yyyy/MM/dd";
                    int flags = 99;
                    // Kept only as the picker's next starting value; saveFamily reads the button
                    // text instead.
                    birthdayDate  = DateUtils.formatDateWithPattern(context, date, dateFMT, "yyyyMMdd", flags);  //「yyyyMMdd」
                    birthdayButton.setText(date);
                }
            }
        });
    }

    /**
     * @see 回首頁
     */
    private void openHospitalMain() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        // Opens the hospital home screen for this hospital without finishing this screen.
        Intent intent = new Intent(M12_I03_Family_Add.this,  M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * @see Save current family information
     */
    private void saveFamily() {
        String tempID;

        if ( !validateInput())
            return;

        // Dropping the old key first means an edited ID is stored under its new number instead of
        // beside the old entry; when adding, originalIdNumber is null.
        familyMap.remove(originalIdNumber);

        CFamilyInfo family = new CFamilyInfo();
        family.name = nameEdit.getText().toString().trim();
        if( idNumberEdit.getText().toString().contains("*"))
        {
            family.idNumber = originalIdNumber;
            tempID = family.idNumber;
        }else {
            family.idNumber = idNumberEdit.getText().toString().trim();
            tempID = idNumberEdit.getText().toString().trim();
        }
        // Turns the shown "yyyy/MM/dd" into "yyyyMMdd", e.g. "2001/02/03" becomes "20010203", the
        // form onCreate slices apart again.
        family.birthday = birthdayButton.getText().toString().replace("/", "").trim();
        // bankNo is a three-character code followed by the name, e.g. "004XYZ" gives code "004"
        // and name "XYZ"; with no bank set, neither field is assigned.
        if( bankNo != null && bankNo.length() > 0)
        {
            family.bankNo = bankNo.substring(0,3);
            family.bankName = bankNo.substring(3,bankNo.length());
        }
        family.bankAccount = bankAccount;
        family.authCode = authCode;
        family.isAuth = certifyStatus;

        // The ID kind is looked up only for a non-empty ID; otherwise the type is left empty and
        // the case is logged.
        if(tempID != null && !tempID.equals(""))
        {
            // The check result is used as a 1-based index into idTypes_id: 1 picks the first
            // entry; 0 (a number of no known kind) leaves the type empty.
            int idTypeID = ValidIDorRCNumber.check(tempID);
            String[] arrays = context.getResources().getStringArray(R.array.idTypes_id);
            idType = idTypeID > 0 ? arrays[idTypeID - 1 ] : "";
        }else{
            idType = "";
            ErrorLogger.log(1, "Activity: " + context.getClass().getSimpleName() + "\n" + "Function: realAdd" ,"tempID Null or empty");
        }

        Log.d("realAdd's idType ",idType );
        family.idType = idType;

        // Reads back whatever bitmap the view shows; photos set through onActivityResult were
        // already shrunk to 120 pixels wide, so they are stored at that size.
        Bitmap image = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        // 101 表示維持原尺寸
        family.photo = encodeBitmap(image,101 );
        if (familyMap == null) {
            familyMap = new HashMap();
        }

        // Adds or replaces the entry under the current ID, then serializes the whole map into one
        // preference string.
        familyMap.put(family.idNumber, family);
        SharedPreferences familyFile = getSharedPreferences("myFamilyFile", 0);
        SharedPreferences.Editor editor = familyFile.edit();
        try {
            String familyJsonString = SerialCodec.serialize(familyMap);
            editor.putString("myFamily", familyJsonString);
            Log.i("add family ", "OK");
            Log.i("family.idType ", family.idType );
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("add family ", e.toString());
        }
        editor.commit();
        // 將更新過後的值傳回父層
        Bundle bundle = new Bundle();
        bundle.putString("hospital", hospitalId);
        bundle.putString("fun",mode);

        // The caller gets back the hospital ID and the mode it passed in ("edit" when none was
        // given).
        Intent intent = new Intent(M12_I03_Family_Add.this, getClass());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * @see 圖示指定大小轉字串
     */
    private String encodeBitmap(Bitmap img,int scale) {
        // 修改圖片大小：寬度縮放為 scale (pixels)，101 則不縮放
        int scaleSize;
        // A factor of 1 is the keep-size case used for scale 101.
        float scaleWidth =1;
        if( scale !=  101) {
            scaleSize = scale;
            // One width-based factor is applied to both axes, keeping the aspect ratio: a 480x640
            // image with scale 120 gives 0.25, so 120x160.
            scaleWidth = ((float) scaleSize / img.getWidth());
        }
        float scaleHeight = scaleWidth;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, false);
        // 再轉為 Base64 字串
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the Base64 text on
        // one line for storage in the map.
        resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String image = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        return image;
    }

    /**
     * Gallery result returns under 999; the photo button calls this directly, while the camera
     * button goes through a permission request first.
     */
    public void pickImage() {
        // 開啟 Pictures 畫面Type 為影像
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);
        // 使用 startActivityForResult，在 onActivityResult 中進行bitmap 處理
        startActivityForResult(imageIntent, 999);
    }

    /**
     * Checks name, then ID, then birthday, and shows a message for the first empty one only; on
     * false every caller stops without acting.
     */
    public boolean validateInput() {
        if(nameEdit.getText().toString().trim().length() == 0){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputName);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {

                }
            });
            dialog.create();
            dialog.show();
            return false;
        }
        else if(idNumberEdit.getText().toString().trim().length() == 0){
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputID);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {

                }
            });
            dialog.create();
            dialog.show();
            return false;
        }
        else if(birthdayButton.getText().toString().trim().length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputBirthday);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {

                }
            });
            dialog.create();
            dialog.show();
            return false;
        }
        return true;
    }

    public void capturePhoto() {
        // 開啟相機拍照
        Intent imageIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Without an output location the camera returns only a small thumbnail bitmap in the
        // "data" extra, which onActivityResult reads under 888.
        startActivityForResult(imageIntent, 888);
    }

    @Override
    public void onPermissionGranted2(int requestCode) {
        // Sends a granted request code to its launcher: 888 to the camera, 999 to the gallery;
        // other codes do nothing.
        switch (requestCode) {
            case 888:
                capturePhoto( );
                break;
            case 999:
                pickImage();
                break;
        }
    }

    public void save() {
        // The prompt appears only when a verified member's ID was actually retyped: field not
        // masked and different, ignoring case, from originalIdNumber. Adding a new member
        // (originalIdNumber null) or keeping the masked ID saves straight away.
        if (originalIdNumber != null && certifyStatus.equalsIgnoreCase("Y")
                && !(idNumberEdit.getText().toString().contains("*"))
                && !(originalIdNumber.equalsIgnoreCase(idNumberEdit.getText().toString().trim()))
                ) {
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setMessage(R.string.reVerify );
            dialog.setPositiveButton(R.string.confirm , new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    // Confirm drops the verification, shows it as unverified and saves.
                    familyMap.remove(originalIdNumber);
                    certifyText.setTextColor(getResources().getColor(R.color.colorGray));
                    certifyText.setText(getResources().getString(R.string.unCertify));
                    certifyStatus = "N";
                    saveFamily();
                }
            });
            dialog.setNegativeButton(R.string.Certify, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    // The other button sends the new ID to verification instead; nothing is saved
                    // until save is pressed again.
                    familyMap.remove(originalIdNumber);
                    openCertify();
                }
            });
            dialog.create();
            dialog.show();
        }else{
            saveFamily();
        }
     }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bd;

        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the account screen and 300 verification; camera (888) and gallery (999) share the
        // default branch.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    bd = data.getExtras();
                    // Both values must be non-empty, or the earlier bank choice stays; BankNo is
                    // the code-plus-name string picked from the bank list.
                    if (bd.getString("BankNo").length() > 0 && bd.getString("BankAccount").length() > 0) {
                        bankAccountText.setTextColor(getResources().getColor(R.color.telTextColor));
                        bankAccountText.setText("設定成功");
                        bankNo = bd.getString("BankNo");
                        bankAccount = bd.getString("BankAccount");
                    }
                }
                break;
            case 300:
                if (resultCode == RESULT_OK) {
                    bd = data.getExtras();
                    if( bd.getString("AuthResult").trim().equalsIgnoreCase("Y") && bd.getString("AuthCode").length() > 0)
                    {
                        certifyText.setTextColor(getResources().getColor(R.color.telTextColor));
                        certifyText.setText("認證成功");
                        authCode = bd.getString("AuthCode");
                        certifyStatus = bd.getString("AuthResult");
                        // Only the in-memory map changes here; nothing is persisted until
                        // saveFamily.
                        familyMap.remove(originalIdNumber);
                        // Adopt the verified ID as the original, so save() no longer sees a
                        // changed ID and skips the re-verify prompt. A masked ID was not changed,
                        // so the stored one stays.
                        if (!idNumberEdit.getText().toString().contains("*"))
                            originalIdNumber = idNumberEdit.getText().toString();
                    }
                }
                break;
            default:
                // A cancelled pick that returns no data intent is ignored.
                if ((requestCode == 888 || requestCode == 999) && data != null) {
                    Log.d("onActivityResult", "拍照/選照片完成");
                    // 選擇完相片後，解析圖片
                    if (resultCode == RESULT_OK) {
                        Bitmap preImage;
                        if (requestCode == 888) {
                            // 將 bitmap 繪製在畫面上
                            bd = data.getExtras();
                            preImage = (Bitmap) bd.get("data");
                            // 顯示圖片前先進行 encode
                            String preImageStr = encodeBitmap(preImage, 120);
                            byte[] preImageByte = Base64.decode(preImageStr.getBytes(), Base64.DEFAULT);
                            Bitmap preImageBig = BitmapFactory.decodeByteArray(preImageByte, 0, preImageByte.length);
                            photoView.setImageBitmap(preImageBig);
                        } else if (requestCode == 999) {
                            Uri selectImage = data.getData();
                            ContentResolver cr = getContentResolver();
                            try {
                                // The stream is closed even if decoding throws; a failed open or
                                // read leaves the current photo in place.
                                InputStream inputStream = cr.openInputStream(selectImage);
                                try {
                                    preImage = BitmapFactory.decodeStream(inputStream);
                                } finally {
                                    inputStream.close();
                                }
                                String preImageStr = encodeBitmap(preImage, 120);
                                byte[] preImageByte = Base64.decode(preImageStr.getBytes(), Base64.DEFAULT);
                                Bitmap preImageBig = BitmapFactory.decodeByteArray(preImageByte, 0, preImageByte.length);
                                photoView.setImageBitmap(preImageBig);
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;
                }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m12i03_back:
                finish();
                break;
            case R.id.btn_m12i03_Save:
                save( );
                break;
            case R.id.btn_m12i03_Birthday:
                pickBirthday();
                break;
            case R.id.ll_Certify:
                openCertify();
                break;
            case R.id.ll_SetAccount:
                openAccountSetting();
                break;
            case R.id.btn_m12i03_main:
                openHospitalMain();
                break;
            case R.id.btn_m12i03_TakePic:
                presenter.requestPermission(888);
                break;
            case R.id.btn_m12i03_Photo:
                pickImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.edt_m12i03_id_num:
                // Focusing the ID field empties it, so a masked ID has to be retyped in full, and
                // validation fails until it is.
                if ( hasFocus == true)
                    idNumberEdit.setText("");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m12_i03_family_add);

        SharedPreferences familyFile = getSharedPreferences("myFamilyFile",0);
        try{
            // A missing key falls back to a serialized empty map, so a first run starts with no
            // members; a failed deserialize is only printed and leaves familyMap null.
            familyMap = (HashMap)SerialCodec.deserialize(
                    familyFile.getString("myFamily",SerialCodec.serialize((new HashMap()))));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        Bundle bundle = getIntent().getExtras();
        birthdayDate="";
        hospitalId = bundle.getString("hospital");
        originalIdNumber = bundle.getString("IDNumber");
        // Defaults to "edit" when the caller sends no "fun"; it is only handed back in the result.
        mode = bundle.getString("fun") ==null?"edit":bundle.getString("fun");

        backButton = (Button) findViewById(R.id.btn_m12i03_back);
        birthdayButton = (Button) findViewById(R.id.btn_m12i03_Birthday);
        saveButton = (Button) findViewById(R.id.btn_m12i03_Save);
        takePicButton = (Button) findViewById(R.id.btn_m12i03_TakePic);
        photoButton = (Button) findViewById(R.id.btn_m12i03_Photo);
        mainButton = (Button)  findViewById(R.id.btn_m12i03_main);

        backButton.setOnClickListener(this);
        birthdayButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        takePicButton.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        mainButton.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.edt_m12i03_name);
        idNumberEdit = (EditText) findViewById(R.id.edt_m12i03_id_num);
        idNumberEdit.setOnFocusChangeListener(this);
        bankAccountText = (TextView) findViewById(R.id.txt_m12i03_BankAccount);
        certifyText = (TextView) findViewById(R.id.txt_CertifyContent);
        floorInfoText = (TextView) findViewById(R.id.txtFloorInfoTitle);
        photoView = (ImageView) findViewById(R.id.imageFamily);
        photoView.setImageResource(R.drawable.user);
        // 入帳帳戶
        setAccountRow = (LinearLayout) findViewById(R.id.ll_SetAccount);
        setAccountRow.setOnClickListener(this);
        // 認證
        certifyRow = (LinearLayout) findViewById(R.id.ll_Certify);
        certifyRow.setOnClickListener(this);

        // An ID extra means editing an existing entry; if no entry has that key, the form stays
        // blank under the edit title.
        if( originalIdNumber != null ) {
            floorInfoText.setText(R.string.FamilyEdit);
            CFamilyInfo familyInfo = new CFamilyInfo();
            familyInfo = (CFamilyInfo) familyMap.get(originalIdNumber);
            if (familyInfo == null) {
                return;
            }
            nameEdit.setText(familyInfo.name);
            // IDs longer than 7 characters show characters 4 to 6 as "***", e.g. "ABCDEFGHIJ"
            // becomes "ABCD***HIJ"; the "*" is what later makes the code use originalIdNumber.
            if(familyInfo.idNumber.length() > 7) {
                idNumberEdit.setText(familyInfo.idNumber.substring(0, 4) + "***" + familyInfo.idNumber.substring(7, familyInfo.idNumber.length()));
            }else {
                idNumberEdit.setText(familyInfo.idNumber);
            }
            birthdayButton.setText(familyInfo.birthday.substring(0,4)+"/"+familyInfo.birthday.substring(4,6)+"/"+familyInfo.birthday.substring(6,familyInfo.birthday.length()));
            // Rejoin the code and name into one string so saveFamily can split it at 3 again; a
            // member without a bank keeps none.
            bankNo = familyInfo.bankNo == null ? null : familyInfo.bankNo + familyInfo.bankName;
            bankAccount = familyInfo.bankAccount;
            authCode = familyInfo.authCode;
            certifyStatus = familyInfo.isAuth;
            // The stored Base64 PNG is decoded back into the photo view.
            byte[] imageArray = Base64.decode(familyInfo.photo.getBytes(),Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
            photoView.setImageBitmap(image);

            // Each row shows success only when its values are present and non-empty, and, for
            // verification, the flag is "Y".
            if( (bankNo != null && bankAccount != null) && (bankNo.length() >0 ) && (bankAccount.length()>0)){
                bankAccountText.setTextColor(getResources().getColor(R.color.telTextColor));
                bankAccountText.setText("設定成功");
            }
            if( (certifyStatus !=null && authCode !=null) && (certifyStatus.equalsIgnoreCase("Y")) && (authCode.length()>0))
            {
                certifyText.setTextColor(getResources().getColor(R.color.telTextColor));
                certifyText.setText("認證成功");
            }
        }
    }
}
