/*
 * Shows the date and time strings passed in as the txvDate and txvTime extras and, when
 * btnComplete is tapped, opens the hospital main screen. onCreate reads the extras, fills the two
 * TextViews and wires the button through clickListener.
 */
package tw.org.zalbeto.app.android.netreg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DrawBloodFinishActivity extends AppCompatActivity {
    Button completeButton;

    TextView dateView;
    TextView timeView;
    String date = "";
    String time = "";

    private void onCompleteClicked(View v) {
        // The id check makes the shared listener react only to btnComplete.
        if (v.getId() == R.id.btnComplete) {
            // Starts the main screen of the blood-draw hospital (KMHK, as the other blood-draw
            // screens). This activity is not finished, so it stays on the back stack.
            Intent intent = new Intent(this, M01_I03_HospitalMain.class);
            intent.putExtra("hospital", "KMHK");
            startActivity(intent);
        }
    }

    View.OnClickListener clickListener = v -> onCompleteClicked(v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw_blood_finish);
        // getStringExtra returns null when an extra is missing, replacing the "" defaults; setText
        // then shows empty text.
        date = getIntent().getStringExtra("txvDate");
        time = getIntent().getStringExtra("txvTime");

        completeButton = findViewById(R.id.btnComplete);
        completeButton.setOnClickListener(clickListener);

        dateView = findViewById(R.id.txvDate);
        dateView.setText(date);
        timeView = findViewById(R.id.txvTime);
        timeView.setText(time);
    }
}
