/*
 * Start screen of the app: lets the user pick one of five hospitals, shows a splash overlay and
 * prepares the local SQLite files. onCreate wires the buttons, reads the first-run flag, creates
 * notification channels, enables the boot receiver and posts a delayed message to splashHandler.
 * That handler copies the bundled databases out of the assets, runs initDatabases to bring the
 * schemas up to date, then fades the splash away. initDatabases finally posts work that deletes
 * expired entries and asks for permissions while the flag says they are not granted.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.org.zalbeto.app.android.netreg.Medication.DB_MedNotify_Helper;
import tw.org.zalbeto.app.android.netreg.Model.IPermission;

public class KmuhActivity extends PermissionActivity implements View.OnClickListener
{
    /**
     * Set to 1 in onCreate before the first splash message; while it is not 1 the handler
     * re-checks every second.
     */
    private int SplashReady = 0;
    private Animation animation;
    private LinearLayout layout_SplashScreen;
    private  String sAutoSaveReg;

    /**
     * Index 0 to 4 in both the hospital_name and hospital_id string arrays, in this order.
     */
    private Button btnMainKMUH,btnMainKMHK,btnMainKMTTH,btnMainKMCH,btnMainKMUGH;

    /**
     * Set from the permission callbacks; the startup work requests permissions only while it is
     * false.
     */
    private boolean permissionGranted = false;

    private void createNotificationChannels() {
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // is allowed, so this can run on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel1 = new NotificationChannel("toothRsv", "牙科約診通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel1.setDescription("提醒您牙科約診時間已經到了");

            NotificationChannel channel2 = new NotificationChannel("cancerRsv", "癌症約床通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel2.setDescription("提醒您癌症約床時間已經到了");

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel1);
            notificationManager.createNotificationChannel(channel2);
        }
    }

    /**
     * Created during construction on the main thread, so its messages run there and may update
     * views.
     */
    private Handler splashHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
            case 0:
                if(SplashReady == 1) {
                    // Button labels come from hospital_name by the same index onClick uses for
                    // hospital_id.
                    String[] sArrayHospitalName = getResources().getStringArray(R.array.hospital_name);
                    btnMainKMUH.setText(sArrayHospitalName[0]);
                    btnMainKMHK.setText(sArrayHospitalName[1]);
                    btnMainKMTTH.setText(sArrayHospitalName[2]);
                    btnMainKMCH.setText(sArrayHospitalName[3]);
                    btnMainKMUGH.setText(sArrayHospitalName[4]);

                    /************************************************/
                    // Get Database
                    /************************************************/
                    //先檢查資料夾是否存在
                    //Hospital
                    String dirName = "/data/data/tw.org.zalbeto.app.android.netreg/database/";
                    // mkdir makes only the last directory level, so the parent must already exist.
                    File destDir = new File(dirName);
                    if(!destDir.exists())
                    {
                        destDir.mkdir();
                    }
                    try
                    {
                        // Hospital.db is copied on every launch in 1024-byte chunks, overwriting
                        // the previous copy; read returns -1 at the end, which stops the loop.
                        InputStream is = getBaseContext().getAssets().open("Hospital.db");
                        OutputStream os = new FileOutputStream("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital.db");
                        int iReaded = 0;
                        byte[] bytes = new byte[1024];
                        while((iReaded = is.read(bytes)) > 0)
                        {
                            os.write(bytes,0,iReaded);
                        }
                        os.flush();
                        os.close();
                        is.close();
                    }
                    catch(Exception E)
                    {
                        Log.i("Error","e = " + E);
                    }

                    //Hospital_User
                    String sFilePath = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
                    // Hospital_User.db is copied only when absent, so saved user data survives
                    // later launches; a failed copy is silently ignored.
                    File fFile = new File(sFilePath);
                    if(!fFile.exists())
                    {
                        dirName = "/data/data/tw.org.zalbeto.app.android.netreg/database/";
                        destDir = new File(dirName);
                        if(!destDir.exists())
                        {
                            destDir.mkdir();
                        }
                        try
                        {
                            InputStream is = getBaseContext().getAssets().open("Hospital_User.db");
                            OutputStream os = new FileOutputStream("/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db");
                            int iReaded = 0;
                            byte[] bytes = new byte[1024];
                            while((iReaded = is.read(bytes)) > 0)
                            {
                                os.write(bytes,0,iReaded);
                            }
                            os.flush();
                            os.close();
                            is.close();
                        }
                        catch(Exception E)
                        {
                        }
                    }

                    //DB版本控制
                    initDatabases();

                    // initDatabases runs after both copies, so the user database is in place
                    // before it is opened. The view is made invisible at once, and the animation
                    // listener sets it to GONE when the fade ends, removing it from layout.
                    layout_SplashScreen.startAnimation(animation);
                    layout_SplashScreen.setVisibility(View.INVISIBLE);
                }
                else
                {
                    // Not ready yet: check again in one second.
                    sendEmptyMessageDelayed(0, 1000);
                }
                break;
            }
            // Passes the message on to the base Handler after the case is handled.
            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes at
        // once, before any layout or setup.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            finish();
            return;
        }

        setContentView(R.layout.main);

        //判斷是否是首次運行
        sAutoSaveReg = "";
        // regAutoSave stays at its default until M00_I01_FirstTimeRun stores Y or N under the same
        // USERDATA preferences.
        SharedPreferences settings = getSharedPreferences("USERDATA", 0);
        sAutoSaveReg = settings.getString("regAutoSave", "");

        btnMainKMUH= (Button) findViewById(R.id.btnMainKMUH);
        btnMainKMUH.setOnClickListener(this);
        btnMainKMHK = (Button) findViewById(R.id.btnMainKMHK);
        btnMainKMHK.setOnClickListener(this);
        btnMainKMTTH = (Button) findViewById(R.id.btnMainKMTTH);
        btnMainKMTTH.setOnClickListener(this);
        btnMainKMCH = (Button) findViewById(R.id.btnMainKMCH);
        btnMainKMCH.setOnClickListener(this);
        btnMainKMUGH = (Button) findViewById(R.id.btnMainKMUGH);
        btnMainKMUGH.setOnClickListener(this);

        animation = AnimationUtils.loadAnimation(this, R.anim.alpha_gone);
        // Marked ready before the first message is queued, so the handler's first check succeeds.
        SplashReady = 1;
        layout_SplashScreen = (LinearLayout)findViewById(R.id.splashscreen);

        Message msg = new Message();
        msg.what = 0;
        splashHandler.sendMessageDelayed(msg, 1000);


        animation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation animation)
            {
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                layout_SplashScreen.setVisibility(View.GONE);
            }
        });

        // Create channels for notifications:
        createNotificationChannels();

        // Enables BootUpReceiver without killing the app; the component setting persists across
        // launches.
        ComponentName _Receiver = new ComponentName(KmuhActivity.this, BootUpReceiver.class);
        getPackageManager().setComponentEnabledSetting(_Receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Log.i("EE","sAutoSaveReg = "+sAutoSaveReg);
        // Opens the first-run screen on top of this one while regAutoSave has not been saved.
        if(sAutoSaveReg == "")
        {
            //Go To First Time Run
            Intent intent = new Intent(KmuhActivity.this,M00_I01_FirstTimeRun.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v)
    {
        String hospital_id = "";
        // The button's position in the layout order picks the hospital_id entry; ids outside the
        // five buttons return without opening anything.
        String[] sArrayHospitalID = getResources().getStringArray(R.array.hospital_id);
        switch(v.getId())
        {
        case R.id.btnMainKMUH:
            hospital_id = sArrayHospitalID[0];
            break;
        case R.id.btnMainKMHK:
            hospital_id = sArrayHospitalID[1];
            break;
        case R.id.btnMainKMTTH:
            hospital_id = sArrayHospitalID[2];
            break;
        case R.id.btnMainKMCH:
            hospital_id = sArrayHospitalID[3];
            break;
        case R.id.btnMainKMUGH:
            hospital_id = sArrayHospitalID[4];
            break;
        default:
            return;
        }

        openHospital(hospital_id);
    }

    /**
     * Logs a Flurry hospital event with the chosen id, then opens the hospital main screen with
     * the id under the extra key hospital.
     */
    private void openHospital(String hospital_id) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("hospital_id",hospital_id);
        FlurryAgent.logEvent("hospital", articleParams);

        Bundle bundle = new Bundle();
        bundle.putString("hospital",hospital_id);
        Intent intent = new Intent(KmuhActivity.this,M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Rebuilds Notification with regCode widened to VARCHAR(100), because SQLite cannot change a
     * column type in place: rename, create, copy the six columns, drop the old table. All steps
     * share one transaction; if any step throws, setTransactionSuccessful is skipped and
     * endTransaction rolls the whole rebuild back.
     */
    private void migrateNotificationTable(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE Notification RENAME TO sqlitestudio_temp_table");

            db.execSQL(
                    "CREATE TABLE Notification (alarmsn INT, hospitalID VARCHAR (10), regCode VARCHAR (100), " +
                            "date_notification VARCHAR (14), msg VARCHAR (256), Notify_TYPE VARCHAR (20), " +
                            "PRIMARY KEY (alarmsn)" +
                            ")");

            db.execSQL("INSERT INTO Notification (" +
                    "alarmsn, hospitalID, regCode, date_notification, msg, Notify_TYPE" +
                    ") SELECT " +
                    "alarmsn, hospitalID, regCode, date_notification, msg, Notify_TYPE " +
                    "FROM sqlitestudio_temp_table"
            );
            db.execSQL("DROP TABLE sqlitestudio_temp_table");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.v("modifyTable fail", e.toString());
        } finally {
            Log.v("modifyTable Success", "OK");
            db.endTransaction();
        }
    }

    /**
     * Upgrades the user database schema step by step. Each change sits in its own try, so a step
     * that fails because it is already applied, such as adding an existing column or creating an
     * existing table, is printed and the next step still runs.
     */
    private void initDatabases() {
        String DbPath = "/data/data/tw.org.zalbeto.app.android.netreg/database/Hospital_User.db";
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DbPath, null);
        try
        {
            String addTypeColumnSql = "ALTER TABLE Notification ADD COLUMN Notify_TYPE VARCHAR(20) ";
            db.execSQL(addTypeColumnSql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            String createRegRecordSql = "CREATE TABLE REG_RECORD ( HOSPITAL  VARCHAR( 10 ), DEPTCODE  VARCHAR( 10 ), DEPTNAME  VARCHAR( 50 ), DATE      VARCHAR( 8 ), DOCTOR    VARCHAR( 10 ), DOCTORID  VARCHAR( 10 ), IDNAMBER  VARCHAR( 20 ), PASSWORD  VARCHAR( 20 ), BIRTHDAY  VARCHAR( 8 ), OPDTIMEID VARCHAR( 1 ), USERNAME VARCHAR(20) , IDTYPE VARCHAR( 1 ) , PATNUMBER VARCHAR(20) , ISFIRST VARCHAR(20) , PRIMARY KEY ( HOSPITAL, DEPTCODE, DATE, DOCTORID, IDNAMBER )  )";
            db.execSQL(createRegRecordSql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // Adds USERNAME to a REG_RECORD made by an older schema; a table created by the statement
        // above already has it, so this throws and is printed.
        try
        {
            String addTypeColumnSql = "ALTER TABLE REG_RECORD ADD COLUMN USERNAME VARCHAR(20) ";
            db.execSQL(addTypeColumnSql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            String addTypeColumnSql = "ALTER TABLE REG_RECORD ADD COLUMN USERNAME VARCHAR(20) ";
            db.execSQL(addTypeColumnSql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // REC_DATETIME is in no CREATE above, so it is added here for new and old tables
            // alike.
            String createRegRecordSql = "ALTER TABLE REG_RECORD ADD COLUMN REC_DATETIME VARCHAR(14) ";
            db.execSQL(createRegRecordSql);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // table_info returns one row per column, with its name and declared type.
        Cursor rs = db.rawQuery("PRAGMA table_info(Notification)", null);
        try {
            int nameIndex = rs.getColumnIndexOrThrow("name");
            int typeIndex = rs.getColumnIndexOrThrow("type");
            int notNullIndex = rs.getColumnIndexOrThrow("notnull");
            int dfltValueIndex = rs.getColumnIndexOrThrow("dflt_value");
            List<String> columns = new ArrayList<>();

            while (rs.moveToNext()) {
                String columnName = rs.getString(nameIndex);
                String columnType = rs.getString(typeIndex);

                // A regCode type containing 20, as in VARCHAR (20), triggers the rebuild.
                // Afterwards the type reads VARCHAR (100), which does not contain 20, so a
                // completed migration is not repeated.
                if ("regCode".equals(columnName) && columnType.indexOf("20") > -1) {
                    migrateNotificationTable(db);
                    break;
                }
            }
            System.out.println("integerDefault1NotNull now contains a list of all columns  defined as INTEGER NOT NULL DEFAULT 1, " + columns);
        } finally {
            rs.close();
        }

        // Both helper tables are created on this open handle before it is closed.
        new DB_MedNotify_Helper().createNotificationTable(db);
        new DB_MedNotify_Helper().createTimeTable(db);
        db.close();

        // A main-thread Handler with zero delay runs this after the current message, that is,
        // after the splash handling has finished.
        Handler handlerDelete = new Handler();
        handlerDelete.postDelayed(new Runnable() {
            public void run() {
                new DB_MedNotify_Helper(context).deleteExpired(0);
                new DB_MedNotify_Helper(context).deleteExpired(1);

                if(!getPermissionGranted()){
                    requestPermission(KmuhActivity.this, new IPermission() {
                        @Override
                        public void onPermissionGranted() {
                            setPermissionGranted(true);
                        }

                        @Override
                        public void onPermissionDenied() {
                            setPermissionGranted(true);
                        }
                    });
                }
            }
        }, 0);
    }

    /**
     * Read by the posted startup work to decide whether to request permissions.
     */
    public boolean getPermissionGranted(){
        return permissionGranted;
    }

    public void setPermissionGranted(boolean permissionGranted){
        this.permissionGranted = permissionGranted;
    }

}
