/*
 * Lists the bank entries from the bankID string array, narrows the list as the user types in the
 * search box, and returns the tapped entry to the caller as "BankNo" with RESULT_OK. The returned
 * string is the entry as shown, which the account screen displays and the family screen later
 * splits into a three-character code and a name.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class M12_I05_Bank extends ActivityParent implements View.OnClickListener {
    private Button backButton;
    private ListView listView;
    EditText inputSearch;
    ArrayAdapter adapter;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_m10i02_Back:
                finish( );
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m12_i05_bank);
        backButton = (Button) findViewById(R.id.btn_m10i02_Back);
        backButton.setOnClickListener(this);
        String[] items = getResources().getStringArray(R.array.bankID);
        listView = (ListView) findViewById(R.id.list_view);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        adapter = new ArrayAdapter<String>(this, R.layout.m12_i06_bank_item, R.id.BankNo, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The result is read from the clicked position, so echoing it into the search box,
                // which refilters the list, does not change what is returned.
                inputSearch.setText(listView.getItemAtPosition(position).toString());
                Intent intent = new Intent(M12_I05_Bank.this, getClass());
                Bundle bd = new Bundle();
                bd.putString("BankNo", listView.getItemAtPosition(position).toString());
                intent.putExtras(bd);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's default filter matches, ignoring case, entries that start with
                // the text or have a word that does, and runs asynchronously.
                adapter.getFilter().filter(s);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

}
