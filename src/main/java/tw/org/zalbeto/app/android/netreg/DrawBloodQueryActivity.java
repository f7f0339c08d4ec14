/*
 * Collects an ID number and a birthday for a blood-draw booking lookup, and passes the ID on to
 * the result screen. One click listener routes every button and the birthday field by view id. The
 * birthday can come from a date picker, whose listener writes back into this activity's calendar,
 * dateFormat and birthdayEditText. It can also come from a family-member list started for result
 * with request code 101, which fills both fields in onActivityResult.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DrawBloodQueryActivity extends AppCompatActivity {
    Button queryButton;
    Button backButton;
    Button familyButton;
    Button mainButton;
    EditText birthdayEditText;
    EditText idNoEditText;
    /**
     * Shared with DrawBloodQueryDateListener, which updates it; it seeds the picker and is
     * formatted into the birthday field.
     */
    Calendar calendar;
    /**
     * Shows dates as year/month/day with slashes, e.g. 15 May 1990 becomes 1990/05/15.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private void onButtonClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.btnQuery:
                intent = new Intent(this,DrawBloodQueryResultActivity.class);
                // Only the ID number travels to the result screen; the birthday field is not sent.
                intent.putExtra("idNo", idNoEditText.getText().toString());
                startActivity(intent);
                break;
            case R.id.btnBack:
                super.onBackPressed();
                break;
            case R.id.btnFamily:
                openFamilyList();
                break;
            case R.id.btnMain:
                Bundle arguments = new Bundle();
                arguments.putString("hospitalID", "KMHK");
                intent = new Intent(this, M01_I03_HospitalMain.class);
                intent.putExtras(arguments);
                startActivity(intent);
                break;
            // Tapping the birthday field opens the picker preset to the calendar's current date,
            // so a second tap starts from the last choice.
            case R.id.editTextBirthday:
                DatePickerDialog dialog = new DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog, new DrawBloodQueryDateListener(this), calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
                break;
        }
    }

    /**
     * 接收user選取的家人身分證號碼及預設生日並設定至對應的欄位
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 matches the one used in openFamilyList; a cancelled pick or another
        // request leaves the fields as they are.
        if(requestCode == 101 && resultCode == RESULT_OK){
            Bundle arguments = data.getExtras();
            String selectedIDNumber = arguments.getString("IDNumber");
            String selectedBirthday = arguments.getString("Birthday");
            idNoEditText.setText(selectedIDNumber);

            DateFormat srcDf = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            try {
                // A birthday of 19900515 parses to 15 May 1990 and is shown as 1990/05/15; on a
                // ParseException the calendar keeps its previous date, and that date is written to
                // the field.
                Date date = srcDf.parse(selectedBirthday);
                calendar.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            String birthday = dateFormat.format(calendar.getTime());
            birthdayEditText.setText(birthday);
        }
    }

    /**
     * 開啟M12 我的家人清單列表, 供user選取家人身分證號碼及預設生日
     */
    private void openFamilyList() {
        Bundle arguments = new Bundle();
        arguments.putString("fun", "drawBlood");
        Intent intent = new Intent(this, M12_I02_My_Family_List.class);
        intent.putExtras(arguments);
        startActivityForResult(intent, 101);
    }

    /**
     * 設定button click事件
     */
    View.OnClickListener clickListener = v -> onButtonClick(v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_blood_query);
        /**
         * 預設日期為1990/05/15
         */
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 1990);
        // Calendar months count from zero, so 4 is May.
        calendar.set(Calendar.MONTH, 4);
        calendar.set(Calendar.DAY_OF_MONTH, 15);
        /**
         * 設定button
         */
        queryButton = (Button) findViewById(R.id.btnQuery);
        queryButton.setOnClickListener(clickListener);
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);
        familyButton = (Button) findViewById(R.id.btnFamily);
        familyButton.setOnClickListener(clickListener);
        mainButton = (Button) findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);
        /**
         * 找到相關的editText
         */
        idNoEditText = (EditText) findViewById(R.id.editTextIdNo);
        birthdayEditText = (EditText) findViewById(R.id.editTextBirthday);
        // The birthday field gets the same listener as the buttons, so a tap on it opens the date
        // picker.
        birthdayEditText.setOnClickListener(clickListener);
    }
}
