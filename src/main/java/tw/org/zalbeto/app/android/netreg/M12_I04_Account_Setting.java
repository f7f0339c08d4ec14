/*
 * Collects a payout bank and account number for one ID and hands them back to the caller. onCreate
 * fills the form from the "BankNo", "BankName", "BankAccount" and "IDNumber" extras; tapping the
 * bank row opens the bank list under request code 200, and the pick replaces the bank text.
 * saveAccount checks that ID, bank and account are all filled, then returns "BankNo" (the bank
 * text as shown) and "BankAccount" with RESULT_OK.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class M12_I04_Account_Setting extends ActivityParent implements View.OnClickListener {
    private EditText accountEdit;
    private Button backButton, saveButton;
    private TextView bankText, idNumberText;
    private String  bankNo,bankName, bankAccount,idNumber;
    private TableRow idRow ;
    private TableRow bankRow;

    /**
     * @see  儲存目前帳戶，並回傳至父層
     */
    private void saveAccount() {
        // An absent ID becomes "NA" in onCreate, so this check passes even though the ID row is
        // hidden; only an empty ID extra fails it.
        if (idNumberText.getText().toString().trim().length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputID);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                }
            });
            dialog.create();
            dialog.show();
        } else if (bankText.getText().toString().trim().length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputAccount);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                }
            });
            dialog.create();
            dialog.show();
        } else if (accountEdit.getText().toString().trim().length() == 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.PleaseInputBankAccount);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                }
            });
            dialog.create();
            dialog.show();
        } else {
            FlurryAgent.logEvent("Bank_confirm");
            // 將更新過後的值傳回父層
            Intent intent = new Intent(M12_I04_Account_Setting.this, getClass());
            Bundle bd = new Bundle();
            bd.putString("IDNumber", idNumber);
            // The bank text goes back unsplit, code and name together, as the list produced it.
            bd.putString("BankNo", bankText.getText().toString().trim());
            bd.putString("BankAccount", accountEdit.getText().toString().trim());
            intent.putExtras(bd);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * @see  開啟（帳戶）銀行代碼清單畫面
     */
    private void openBankList() {
        // 先確認網路連線
        if (!DateUtils.isNetworkAvailable(getApplicationContext())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            DateUtils.showErrorDialog(getApplicationContext(), "Err01","",dialog);
            return;
        }
        Intent intent = new Intent( M12_I04_Account_Setting.this, M12_I05_Bank.class);
        startActivityForResult(intent, 200);
    }


    /**
     * 銀行代碼清單的選擇結果傳入此
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bd;
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 200:
                if ( resultCode == RESULT_OK ) {
                    bd = data.getExtras();
                    // The chosen list entry replaces any bank shown; a cancelled pick keeps it.
                    this.bankText.setText(bd.getString("BankNo"));

                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m11i04_Back:
                finish();
                break;
            case R.id.btn_m11i04_save:
                saveAccount();
                break;
            case R.id.tableRow2:
                openBankList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m12_i04_account_setting);

        Bundle bundle = getIntent().getExtras();
        bankNo = bundle.getString("BankNo");
        bankName = bundle.getString("BankName");
        bankAccount = bundle.getString("BankAccount");
        // A missing ID extra gives the "NA" marker, which hides the ID row.
        idNumber = bundle.getString("IDNumber") ==null?"NA":bundle.getString("IDNumber");

        idRow = (TableRow) findViewById(R.id.tableRow1);
        if (idNumber.equalsIgnoreCase("NA")) {
            idRow.setVisibility(View.GONE);
        }

        backButton = (Button) findViewById(R.id.btn_m11i04_Back);
        saveButton = (Button) findViewById(R.id.btn_m11i04_save);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        accountEdit = (EditText) findViewById(R.id.edt_m11i04_account_id);
        accountEdit.setText(bankAccount);
        idNumberText = (TextView) findViewById(R.id.txt_m11i04_id_num);
        // Same masking as the family screen: "ABCDEFGHIJ" shows as "ABCD***HIJ"; an ID that is
        // already masked is shown as it came.
        if(!idNumber.equalsIgnoreCase("NA") && idNumber.length() > 7){
            idNumberText.setText(idNumber.substring(0,4)+"***"+idNumber.substring(7,idNumber.length()));
        }else {
            idNumberText.setText(idNumber);
        }
        bankText = (TextView) findViewById(R.id.txt_m11i04_bank);
        // Code and name are joined into one string, as the list's own entries are; a name without
        // a code leaves the bank text empty.
        if( bankNo !=null && bankName !=null){
            bankText.setText(bankNo+bankName);
        }else if (bankNo !=null)
        {
            bankText.setText(bankNo);
        }
        bankRow = (TableRow) findViewById(R.id.tableRow2);
        bankRow.setOnClickListener(this);

    }
}
