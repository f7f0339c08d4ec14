/*
 * Shows one screen of a multi-level menu read from a bundled XML resource, picked by the "type"
 * extra and by the hospital's position in the hospital_id string array. onCreate walks down the
 * element tree using the iLevel, iLevel2 and iLevel3 extras and turns each element at that depth
 * into a map, which is listed by its "display" value. handleItemClick acts on the tapped map's
 * "type": it opens CImageViewer, starts navigation, opens another class, opens or installs a
 * payment app, or starts this same activity one level deeper with the tapped position.
 * launchMedia, the Handler and TimeoutThread share timer and progressDialog: a loading dialog is
 * closed after 20 seconds by a message that also shows an alert.
 */
package tw.org.zalbeto.app.android.netreg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tw.org.zalbeto.app.android.netreg.Model.Constant;

/**
 * Needed because items and each row are raw ArrayList and HashMap objects handed straight to
 * SimpleAdapter.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CStaticData extends ActivityParent implements View.OnClickListener {
    private ListView floorList;
    private TextView titleView;
    private Button backButton;
    private String hospitalId, hospitalName, type;
    // level is the depth shown (1 to 3). level2 picks the element under the root and level3 picks
    // the element under that. level1 is only passed on to the next screen.
    private int level, level1, level2, level3;
    // Set from the "item" value of the last tapped map ("M") entry, then appended to the
    // navigation URI.
    private String destination = "";
    private int reserved = 0;
    // One HashMap per listed element. A row's list position equals its index here, and
    // handleItemClick relies on that.
    private ArrayList items;
    private SimpleAdapter adapter;
    // Shared with launchMedia and the handler. It is alive only during its 20 second sleep.
    private TimeoutThread timer;
    private ProgressDialog progressDialog;

    // Acts as a toggle gated by the timer. If the timer is not alive, a showing dialog is
    // dismissed, or else a dialog is shown and a fresh timer started. While the timer sleeps,
    // calls do nothing. For example, a first call shows the dialog and starts the timer. A second
    // call 5 seconds later is ignored. After 20 s the handler closes the dialog.
    @Override
    public void launchMedia(int fun) {
        // A newly built thread is not started, so isAlive is false and the branch below still
        // runs.
        if (timer == null)
            timer = new TimeoutThread();

        if (!timer.isAlive()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            } else {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
                timer = new TimeoutThread();
                timer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPermissionGranted2(int iPermissionRC) {

    }


    @Override
    public void onClick(View arg0) {
        // Only the back and main-page buttons are registered with this listener in onCreate.
        switch (arg0.getId()) {
            case R.id.btnFloorBack:
                finish();
                break;
            case R.id.btn_m01i02_main:
                openHospitalMain();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_01_02_floor_info);
        // The extras must carry "hospitalID" and "type", because equals is called on both below.
        // Missing int levels read as 0.
        Bundle bundle = this.getIntent().getExtras();
        hospitalId = bundle.getString("hospitalID");
        hospitalName = bundle.getString("hospitalName");
        level = bundle.getInt("iLevel");
        level1 = bundle.getInt("iLevel1");
        level2 = bundle.getInt("iLevel2");
        level3 = bundle.getInt("iLevel3");
        type = bundle.getString("type");

        floorList = (ListView) findViewById(R.id.lstFloor);
        titleView = (TextView) findViewById(R.id.txtFloorInfoTitle);
        // The title comes straight from the caller, which for "L" entries is the tapped row's
        // display text.
        titleView.setText(bundle.getString("title"));
        backButton = (Button) findViewById(R.id.btnFloorBack);
        backButton.setOnClickListener(this);
        ((Button) findViewById(R.id.btn_m01i02_main)).setOnClickListener(this);

        // The position is passed on as given. It indexes items, and for "L" rows it becomes the
        // next screen's level2 or level3.
        floorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int arg2, long arg3) {
                handleItemClick(arg2);
            }
        });


        Resources res = this.getResources();
        // Each branch below compares hospitalId with every entry of this array. If the id occurs
        // more than once, the last matching position that has a file decides which resource is
        // opened.
        String[] hospital_id = res.getStringArray(R.array.hospital_id);
        // traffic_0 is opened below as the fallback when "type" matches none of the names below or hospitalId is not in
        // hospital_id. Position i in that array selects the file ending in _i, and only positions
        // 0 to 4 have files.
        InputStream inputStream = null;
        // Only the six type names below pick a file. Any other type drops to the fallback after
        // the chain.
        if (bundle.getString("type").equals("traffic")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.traffic_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.traffic_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.traffic_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.traffic_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.traffic_4);
                            break;
                    }
                }
            }
        } else if (bundle.getString("type").equals("info")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.info_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.info_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.info_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.info_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.info_4);
                            break;
                    }
                }
            }
        } else if (bundle.getString("type").equals("medinfo")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.medinfo_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.medinfo_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.medinfo_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.medinfo_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.medinfo_4);
                            break;
                    }
                }
            }
        } else if (bundle.getString("type").equals("progress")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.progress_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.progress_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.progress_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.progress_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.progress_4);
                            break;
                    }
                }
            }
        } else if (bundle.getString("type").equals("query")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.query_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.query_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.query_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.query_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.query_4);
                            break;
                    }
                }
            }
        } else if (bundle.getString("type").equals("payment")) {
            for (int i = 0; i < hospital_id.length; i++) {
                if (hospitalId.equals(hospital_id[i])) {
                    switch (i) {
                        case 0:
                            inputStream = getResources().openRawResource(R.raw.payment_0);
                            break;
                        case 1:
                            inputStream = getResources().openRawResource(R.raw.payment_1);
                            break;
                        case 2:
                            inputStream = getResources().openRawResource(R.raw.payment_2);
                            break;
                        case 3:
                            inputStream = getResources().openRawResource(R.raw.payment_3);
                            break;
                        case 4:
                            inputStream = getResources().openRawResource(R.raw.payment_4);
                            break;
                    }
                }
            }
        }
        if (inputStream == null)
            inputStream = getResources().openRawResource(R.raw.traffic_0);
        try {
            // new a DocumentBuilder object
            DocumentBuilder dombuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // new a DOM Tree object
            org.w3c.dom.Document doc = dombuilder.parse(inputStream);
            // get the root element
            Element rootElt = doc.getDocumentElement();
            NodeList nodes, hospitalDetail;
            // For level 1, or any level other than 2 or 3, the list is built directly from these
            // root children.
            nodes = rootElt.getChildNodes(); // fetch all children as well as
            // text (spaces)

            rootElt.getChildNodes();

            // index counts element nodes only, so whitespace text nodes between tags do not shift
            // positions. For example, with children text, <a>, text, <b> and level2 = 1, <b> is
            // chosen. If no element matches, hospitalDetail stays the root children and the top
            // level is listed.
            if (level == 2) {
                // select the <item> children of the level2-th element
                hospitalDetail = rootElt.getChildNodes();
                int index = 0;
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node child = nodes.item(i);
                    // check type
                    if (child.getNodeType() == Node.ELEMENT_NODE) { // if this is an element
                        // If the chosen element has several <item> children, the last one wins,
                        // because each match overwrites hospitalDetail.
                        if (index == level2) {
                            NodeList children = child.getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node item = children.item(j);
                                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("item")) {
                                    hospitalDetail = item.getChildNodes();
                                }
                            }
                        }
                        index++;
                    }
                }
                nodes = hospitalDetail;
            } else if (level == 3) {
                // select the <item> children of the level2-th element
                hospitalDetail = rootElt.getChildNodes();
                int index = 0;
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node child = nodes.item(i);
                    // check type
                    if (child.getNodeType() == Node.ELEMENT_NODE) { // if this is an element
                        if (index == level2) {
                            NodeList children = child.getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node item = children.item(j);
                                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("item")) {
                                    hospitalDetail = item.getChildNodes();
                                }
                            }
                        }
                        index++;
                    }
                }
                // Set before the second descent so that, if no element has index level3, the
                // level-2 list is shown instead.
                nodes = hospitalDetail;

                // then the <item> children of its level3-th element
                int index3 = 0;
                // Positions here also count element nodes only, which matches the row positions of
                // the level-2 screen that supplied level3.
                for (int i = 0; i < hospitalDetail.getLength(); i++) {
                    Node child = hospitalDetail.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        if (index3 == level3) {
                            NodeList children = child.getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                Node item = children.item(j);
                                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("item")) {
                                    nodes = item.getChildNodes();
                                }
                            }
                        }
                        index3++;
                    }
                }
            }


            // retrieve the floor data
            items = new ArrayList();

            // Each element child becomes one map from its child element names to their first
            // child's value. For example,
            // <e><display>X</display><type>P</type><item>a.png</item></e> gives {display=X,
            // type=P, item=a.png}. Text nodes add no row.
            for (int i = 0; i < nodes.getLength(); i++) {
                Node child = nodes.item(i);
                // check type
                if (child.getNodeType() == Node.ELEMENT_NODE) { // if this is an
                    // element

                    NodeList items = child.getChildNodes();
                    HashMap map = new HashMap();
                    for (int j = 0; j < items.getLength(); j++) {
                        Node item = items.item(j);
                        if (item.getNodeType() == Node.ELEMENT_NODE) { // if
                            // this
                            // is
                            // an
                            // element
                            String value = item.getChildNodes().item(0).getNodeValue();
                            map.put(item.getNodeName(), value);
                        }
                    }
                    // this. is required because the local NodeList named items shadows the field.
                    this.items.add(map);
                }
            }

        } catch (Exception e) {
            // Any parse or walk failure only shows the exception text in a toast. The screen still
            // goes on to build the adapter.
            Toast.makeText(this, "error\n" + e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            try {
                // Runs on every path, so the raw resource stream opened above is closed whether
                // parsing succeeded or not.
                inputStream.close();
            } catch (IOException e) {
            }
        }

        // Only the "display" key is bound to the row text. Rows without it show an empty line.
        adapter = new SimpleAdapter(this, items, R.layout.list_items, new String[]{"display"}, new int[]{R.id.txtListItem});

        floorList.setAdapter(adapter);
        floorList.setTextFilterEnabled(true);
    }

    // Each type check below is a separate if, not an else chain. The "Payment" check uses a
    // null-safe equals and returns. The later checks call equals on the type value itself, so
    // every entry that reaches them must have a "type".
    private void handleItemClick(int arg2) {
        HashMap map = (HashMap) items.get(arg2);
        if ("Payment".equals(map.get("type"))) {
            openPaymentApp();
            return;
        }
        // isURL "N" with imageFile tells CImageViewer to show the image file named by the entry's
        // "item" value.
        if (((String) map.get("type")).equals("P")) { // photo

            Bundle bundle = new Bundle();
            bundle.putString("isURL", "N");
            bundle.putString("title", (String) map.get("display"));
            bundle.putString("imageFile", (String) map.get("item"));
            bundle.putString("hospitalID", this.hospitalId);
            Intent intent = new Intent(CStaticData.this, CImageViewer.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // This also uses isURL "N", but passes the item as "URL" with an empty imageFile.
        if (((String) map.get("type")).equals("H")) { // H5

            Bundle bundle = new Bundle();
            bundle.putString("isURL", "N");
            bundle.putString("title", (String) map.get("display"));
            bundle.putString("URL", (String) map.get("item"));
            bundle.putString("imageFile", "");
            bundle.putString("hospitalID", this.hospitalId);
            Intent intent = new Intent(CStaticData.this, CImageViewer.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // setPackage limits the ACTION_VIEW intent to the Google Maps app, so the
        // google.navigation URI is handled only there.
        if (((String) map.get("type")).equals("M")) { // Map
            destination = (String) map.get("item");
            Uri gmmIntentURI = Uri.parse("google.navigation:q=" + destination);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentURI);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }

        // isURL "Y" passes the item as a web address for CImageViewer to load.
        if (((String) map.get("type")).equals("W")) { // web URL
            Bundle bundle = new Bundle();
            bundle.putString("isURL", "Y");
            bundle.putString("title", (String) map.get("display"));
            bundle.putString("URL", (String) map.get("item"));
            bundle.putString("hospitalID", this.hospitalId);
            Intent intent = new Intent(CStaticData.this, CImageViewer.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // Opens this activity again one level deeper, keeping the same type and hospital, so the
        // same XML file is read again.
        if (((String) map.get("type")).equals("L")) { // list

            Bundle bundle = new Bundle();
            bundle.putString("hospitalID", this.hospitalId);
            bundle.putString("hospitalName", this.hospitalName);
            bundle.putString("title", (String) map.get("display"));
            bundle.putString("type", type);
            bundle.putInt("iLevel1", level1);

            bundle.putString("hospitalID", this.hospitalId);

            // From level 1, tapping position 2 opens level 2 with level2 = 2. From level 2, level2
            // is kept and the position becomes level3. At level 3 no case matches, so iLevel is
            // missing and the next screen reads 0, which lists the root's children.
            switch (level) {
                case 1:
                    bundle.putInt("iLevel", 1 + 1);
                    bundle.putInt("iLevel2", arg2);
                    break;

                case 2:
                    bundle.putInt("iLevel", 2 + 1);
                    bundle.putInt("iLevel2", level2);
                    bundle.putInt("iLevel3", arg2);
                    break;
            }


            Intent intent = new Intent(CStaticData.this,
                    CStaticData.class); // Next show floor info
            intent.putExtras(bundle);
            startActivity(intent);
        }

        // A "disable" value of exactly "true" only shows a service-disabled alert and opens
        // nothing.
        if (((String) map.get("type")).equals("C")) { // Class
            if (map.get("disable") != null && ((String) map.get("disable")).equals("true")) {// Service disabled
                DialogHelper dh = new DialogHelper(this);
                String message = getString(R.string.Msg_ServiceDisable);
                dh.showAlert("", message, getString(R.string.yes), null);
                return;
            }

            Bundle bundle = new Bundle();
            // The target class receives the id under the key "hospital", not "hospitalID".
            bundle.putString("hospital", this.hospitalId);
            bundle.putString("hospitalName", this.hospitalName);

            // if show progress, check the number of family members
            Object v = null;
            // For "progress" entries, the class is chosen from the saved family map. An empty map
            // uses item1 and a non-empty map uses item2. The default value is a serialized empty
            // HashMap, so a missing "myFamily" key counts as empty.
            if (map.get("fun") != null && ((String) map.get("fun")).equals("progress")) {
                FlurryAgent.logEvent("schedule");
                bundle.putString("fun", (String) map.get("fun"));

                HashMap mapShared = null;
                SharedPreferences myFamilyFile = this.getSharedPreferences("myFamilyFile", MODE_PRIVATE);
                try {
                    mapShared = (HashMap) SerialCodec.deserialize(myFamilyFile.getString("myFamily", SerialCodec.serialize(new HashMap<>())));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                if (mapShared.size() == 0)
                    v = map.get("item1"); // myself
                else
                    v = map.get("item2"); // family
            } else {
                v = map.get("item");
            }

            // The value must be a fully qualified class name, because Class.forName resolves it
            // with no package prefix.
            String cName = ((String) v).toString();
            Class c = null;
            try {
                c = Class.forName(cName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // progressType is forwarded only when it is present and not the empty string.
            if (map.get("progressType") != null && !((String) map.get("progressType")).equals(""))
                bundle.putString("progressType", (String) map.get("progressType"));

            Intent intent = new Intent(CStaticData.this, c); // go to that class!
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }

    // The package name comes from a string resource. If that app is installed it is started, or
    // else its store page is opened.
    private void openPaymentApp() {
        String packageName = getString(R.string.detect_app_EHPAYPLUS);
        Constant.Companion companion = Constant.Companion;
        if (companion.isPackageInstalled(this, packageName)) {
            companion.tryStartApp(this, packageName);
        } else {
            companion.tryGoGooglePlay(this, packageName);
        }
    }

    // Returns to the hospital's main screen, passing only the hospital id.
    private void openHospitalMain() {
        Bundle data = new Bundle();
        data.putString("hospitalID", this.hospitalId);
        Intent intent = new Intent(CStaticData.this, M01_I03_HospitalMain.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    // Created while the activity is built, so the no-argument Handler uses the main thread's
    // looper. Dialog and alert calls made here therefore run on the UI thread even though
    // TimeoutThread runs on its own thread.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Every message closes the loading dialog first, whatever its code.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // 2: loading timed out
            if (msg.what == 2) {
                DialogHelper dh = new DialogHelper(CStaticData.this);
                String message = getString(R.string.LOCATION_NOT_FOUND);
                dh.showAlert("", message, getString(R.string.sure), null);
            } else {
                // Any other message code cancels a pending timeout by interrupting the sleeping
                // timer.
                if (timer != null)
                    timer.interrupt();
            }
        }
    };

    // Sleeps 20000 ms, which is 20 seconds, and then posts code 2 to the handler. An interrupt
    // during the sleep ends the thread quietly and posts nothing.
    private class TimeoutThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(20000);
                handler.sendEmptyMessage(2);
            } catch (InterruptedException e) {

            }
        }
    }
}
