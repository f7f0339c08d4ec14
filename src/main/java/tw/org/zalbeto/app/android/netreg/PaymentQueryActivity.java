/*
 * Lets the user enter an ID number, a birthday and a query date, then opens
 * PaymentQueryResultActivity with them and the hospital from the launching Intent. One click
 * listener serves the four buttons and both date fields. Tapping a date field opens a
 * DatePickerDialog whose listener writes the chosen day into a Calendar and shows it as
 * yyyy/MM/dd. The family button opens M12_I02_My_Family_List with request code 101, and
 * onActivityResult fills the ID and birthday from the member picked there. onCreate sets the
 * default calendars, limits the query date to the last three months, disables the ID type spinner
 * and shows the record message for the hospital.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class PaymentQueryActivity extends AppCompatActivity {

    Button queryButton, familyButton, mainButton, backButton;
    EditText idNoEdit, birthdayEdit, dateEdit;
    /**
     * birthdayCalendar and dateCalendar hold each picker's current value and seed the picker when
     * it reopens; minDateCalendar is the earliest selectable query date, set once in onCreate.
     */
    Calendar birthdayCalendar, dateCalendar, minDateCalendar;
    Spinner idTypeSpinner;

    /**
     * An anonymous ArrayList subclass whose instance initializer adds the three ID type labels, in
     * the order the spinner lists them.
     */
    ArrayList idTypes = new ArrayList<String>() {
        {
            add("身分證號");
            add("病歷號碼");
            add("護照號碼");
        }
    };

    /**
     * hospital is replaced by the Intent's value in onCreate; errorMessage and hasError carry the
     * outcome of the last validation in the query branch.
     */
    String hospital = "", errorMessage = "";
    boolean hasError = false;

    /**
     * Display format for both date fields; the query branch strips the slashes, so yyyy/MM/dd is
     * sent as yyyyMMdd.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {

            Bundle b;
            Intent intent;

            switch (view.getId()) {
                case R.id.btnQuery:
                    // Each empty field appends its label on its own line, and any missing field
                    // sets hasError to true.
                    errorMessage = "";
                    if (idNoEdit.getText().toString().equals("")) {
                        errorMessage += "-證件號碼-\n";
                        hasError = true;
                    }
                    if (birthdayEdit.getText().toString().equals("")) {
                        errorMessage += "-出生日期-\n";
                        hasError = true;
                    }
                    if (dateEdit.getText().toString().equals("")) {
                        errorMessage += "-起訖日期-\n";
                        hasError = true;
                    }
                    // hasError goes back to false only here, when all three fields are filled.
                    if (!idNoEdit.getText().toString().equals("")
                            && !birthdayEdit.getText().toString().equals("")
                            && !dateEdit.getText().toString().equals("")) {
                        hasError = false;
                    }

                    if (hasError) {
                        // Example: with only the birthday empty, the dialog shows that one label
                        // followed by this closing line.
                        errorMessage += "以上資料未填，請填妥後再試。";
                        showMessage(errorMessage);
                    } else {

                        b = new Bundle();
                        b.putString("hospital", hospital);
                        b.putString("idNo", idNoEdit.getText().toString());
                        // Slashes are removed from both dates, so a field showing yyyy/MM/dd is
                        // passed as yyyyMMdd; the ID is passed as typed.
                        b.putString("birthday", birthdayEdit.getText().toString().replace("/", ""));
                        b.putString("SDate", dateEdit.getText().toString().replace("/", ""));
                        intent = new Intent(PaymentQueryActivity.this, PaymentQueryResultActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    }
                    break;
                case R.id.btnFamily:
                    openFamilyList();
                    break;
                case R.id.btnMain:
                    b = new Bundle();
                    // The hospital main screen reads the hospital under the key hospitalID, not
                    // hospital.
                    b.putString("hospitalID", hospital);
                    intent = new Intent(PaymentQueryActivity.this, M01_I03_HospitalMain.class);
                    intent.putExtras(b);
                    startActivity(intent);
                    break;
                case R.id.btnBack:
                    // The qualified super is needed because this code runs inside the anonymous
                    // listener, not in the activity itself.
                    PaymentQueryActivity.super.onBackPressed();
                    break;
                case R.id.editTextBirthday:
                    // Opens at birthdayCalendar's current day, which is the onCreate default, the
                    // last pick or the birthday loaded from the family list.
                    DatePickerDialog birthdayPickerDialog =
                            new DatePickerDialog(PaymentQueryActivity.this, android.R.style.Theme_Holo_Light_Dialog, birthdaySetListener,
                                    birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DAY_OF_MONTH));
                    // Not cancellable, so back or an outside tap does not close it; only its own
                    // buttons do.
                    birthdayPickerDialog.setCancelable(false);
                    Window window = birthdayPickerDialog.getWindow();
                    // Color 0 is fully transparent, so the dialog window has no background fill of
                    // its own.
                    ColorDrawable colorDrawable = new ColorDrawable(0);
                    window.setBackgroundDrawable(colorDrawable);
                    birthdayPickerDialog.show();
                    break;
                case R.id.editTextDate:
                    // 創建DatePickerDialog(指定日期控制項的事件)
                    DatePickerDialog datePickerDialog =
                            new DatePickerDialog(PaymentQueryActivity.this, android.R.style.Theme_Holo_Light_Dialog, dateSetListener,
                                    dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
                    // 可選日期限定在三個月前至今天
                    datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                    // The upper bound is read fresh on each open, but minDateCalendar was fixed in
                    // onCreate, so the lower bound stays put while the screen is open.
                    datePickerDialog.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());
                    datePickerDialog.setCancelable(false);
                    window = datePickerDialog.getWindow();
                    colorDrawable = new ColorDrawable(0);
                    window.setBackgroundDrawable(colorDrawable);
                    datePickerDialog.show();
                    break;
            }

        }
    };

    /**
     * Both callbacks are empty and the spinner is disabled in onCreate, so the selected ID type
     * never reaches the query.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * DatePicker supplies a zero-based month, which goes straight into Calendar.MONTH, since that
     * uses the same base.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            dateCalendar.set(Calendar.YEAR, year);
            dateCalendar.set(Calendar.MONTH, month);
            dateCalendar.set(Calendar.DAY_OF_MONTH, day);
            // 設定EditText的顯示日期
            dateEdit.setText(dateFormat.format(dateCalendar.getTime()));
        }
    };

    DatePickerDialog.OnDateSetListener birthdaySetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            birthdayCalendar.set(Calendar.YEAR, year);
            birthdayCalendar.set(Calendar.MONTH, month);
            birthdayCalendar.set(Calendar.DAY_OF_MONTH, day);
            // 設定EditText的顯示日期
            birthdayEdit.setText(dateFormat.format(birthdayCalendar.getTime()));
        }
    };

    private void openFamilyList() {
        // Opens the family list in paymentQuery mode; its answer arrives in onActivityResult under
        // request code 101.
        Bundle b = new Bundle();
        Intent i = new Intent(this, M12_I02_My_Family_List.class);
        b.putString("fun", "paymentQuery");
        i.putExtras(b);
        startActivityForResult(i, 101);
    }

    private void showMessage(String message) {
        // Not cancellable, so only the confirm button closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(false);

        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the family list is used; a cancel leaves the fields as they were.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            String user_idNo = b.getString("IDNumber");
            String ins_date = b.getString("Birthday");

            idNoEdit.setText(user_idNo);

            String Date = ins_date;
            // The family list returns the birthday as yyyyMMdd; it is parsed here and shown again
            // in dateFormat's yyyy/MM/dd.
            SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
            try {
                java.util.Date birthDate = SDF.parse(Date);
                birthdayCalendar.setTime(birthDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Runs whether or not parsing succeeded; on failure the field shows birthdayCalendar's
            // previous date.
            String formatted = dateFormat.format(birthdayCalendar.getTime());
            birthdayEdit.setText(formatted);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_query);

        hospital = getIntent().getExtras().getString("hospital");

        birthdayCalendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 4 is the fifth month; this default only seeds the
        // birthday picker and is not written into the field.
        birthdayCalendar.set(Calendar.YEAR, 1990);
        birthdayCalendar.set(Calendar.MONTH, 4);
        birthdayCalendar.set(Calendar.DAY_OF_MONTH, 15);

        minDateCalendar = Calendar.getInstance();
        // Three months before now; the query date picker uses it as its minimum.
        minDateCalendar.add(Calendar.MONTH, -3);

        // The query date picker starts at today.
        dateCalendar = Calendar.getInstance();
        idNoEdit = findViewById(R.id.editTextIdNo);

        queryButton = findViewById(R.id.btnQuery);
        queryButton.setOnClickListener(clickListener);

        familyButton = findViewById(R.id.btnFamily);
        familyButton.setOnClickListener(clickListener);

        mainButton = findViewById(R.id.btnMain);
        mainButton.setOnClickListener(clickListener);

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(clickListener);

        birthdayEdit = findViewById(R.id.editTextBirthday);
        birthdayEdit.setOnClickListener(clickListener);

        dateEdit = findViewById(R.id.editTextDate);
        dateEdit.setOnClickListener(clickListener);

        idTypeSpinner = findViewById(R.id.spnIdType);
        ArrayAdapter idTypeAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, idTypes);

        idTypeSpinner.setAdapter(idTypeAdapter);
        idTypeSpinner.setOnItemSelectedListener(itemSelectedListener);
        // Disabled, so the spinner stays on its first entry.
        idTypeSpinner.setEnabled(false);

        TextView tv_record_msg = findViewById(R.id.tv_record_msg);
        // hospital_id and payment_record_msg are parallel resource arrays: the index of the
        // matching hospital ID picks the message.
        String[] hospital_names = getResources().getStringArray(R.array.hospital_id);

        // Without a hospital, the message stays as the layout defines it.
        if (hospital == null) {
            return;
        }
        // Example: if hospital equals hospital_names[2], the third payment_record_msg entry is
        // shown; with no match the text is unchanged, and with duplicates the last match wins.
        for (int i=0; i<hospital_names.length; i++) {
            if (hospital.equals(hospital_names[i])) {
                tv_record_msg.setText(getResources().getStringArray(R.array.payment_record_msg)[i]);
            }
        }
    }
}
