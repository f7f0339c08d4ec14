/*
 * Shows a two-entry menu of blood-draw functions and opens the matching screen when an entry is
 * tapped, while a back button returns to the previous screen. onCreate builds the label list,
 * hands it to a StringListAdapter and wires both listeners. The item handler later reads that same
 * list by position to decide which activity to start.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class DrawBloodFunctionListActivity extends AppCompatActivity {
    Button backButton;
    ListView functionList;
    /**
     * Holds the menu labels in row order, since the click handler looks up the tapped label by its
     * position.
     */
    ArrayList functionItems;

    private void onBackButtonClick(View v) {
        switch (v.getId()){
            case R.id.btnBack:
                super.onBackPressed();
                break;
        }
    }

    View.OnClickListener backClickListener = v -> onBackButtonClick(v);

    private void onFunctionItemClick(AdapterView parent, View v, int position, long id) {
        Intent intent;
        // Dispatch is by label text, so renaming a label in onCreate without changing these cases
        // leaves its row doing nothing.
        switch ((String) functionItems.get(position)){
            case "抽血預約":
                intent = new Intent(this,DrawBloodTimeListActivity.class);
                startActivity(intent);
                break;
            case "抽血預約查詢/取消":
                intent = new Intent(this,DrawBloodQueryActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_blood_function_list);
        functionItems = new ArrayList(){
            {
                add("抽血預約");
                add("抽血預約查詢/取消");
            }
        };
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(backClickListener);
        functionList = (ListView) findViewById(R.id.listView);
        StringListAdapter adapter = new StringListAdapter(this,functionItems);
        functionList.setAdapter(adapter);
        AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
            onFunctionItemClick(parent, view, position, id);
        };
        functionList.setOnItemClickListener(itemClickListener);
    }
}
