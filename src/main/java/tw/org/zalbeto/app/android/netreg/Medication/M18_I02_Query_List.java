/*
 * Lists a patient's test appointments passed in by the caller and turns a row's chart or ID number
 * into a QR code. onCreate binds views, then loads the CCurrentOpdInfo array from the intent into
 * opdInfos, which the inner adapter reads directly for every row. Pressing a row's check-in button
 * starts QrCodeTask, which shows a progress dialog and encodes the number into a 200 by 200 bitmap
 * off the main thread. It then hands the result to showQrCode, which saves the image as a private
 * PNG and opens M18_I03_QR with its file name, or shows an alert if encoding failed.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.common.BitMatrix;

import tw.org.zalbeto.app.android.dataclass.CCurrentOpdInfo;
import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.CImageViewer;
import tw.org.zalbeto.app.android.netreg.DateUtils;
import tw.org.zalbeto.app.android.netreg.DialogHelper;
import tw.org.zalbeto.app.android.netreg.R;

public class M18_I02_Query_List extends ActivityParent implements  View.OnClickListener{

    /**
     * Rows shown by the list; filled once in loadData and indexed by position in getView.
     */
    private CCurrentOpdInfo[]   opdInfos;
    /**
     * Hospital id from the launching intent, forwarded unchanged to CImageViewer with each tip
     * link.
     */
    private String              hospitalId;
    /**
     * Shared with QrCodeTask: shown in its onPreExecute and dismissed in onQrReady.
     */
    private ProgressDialog      progressDialog;

    private ListView            listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.m18_i02_query_list);

        // Views must be bound first because loadData sets the adapter on listView.
        bindViews();

        loadData();
    }

    /**
     * Load data
     */
    private void loadData() {

        Intent intent = getIntent();
        // Both extras are expected: "hospitalID" in the extras bundle and the row array under
        // "myData".
        hospitalId = intent.getExtras().getString("hospitalID");
        Parcelable[] data = intent.getParcelableArrayExtra("myData");

        // A Parcelable[] cannot be cast to CCurrentOpdInfo[], so the elements are copied into a
        // new array of that type; an element of another type makes the copy throw
        // ArrayStoreException.
        opdInfos = Arrays.copyOf(data, data.length, CCurrentOpdInfo[].class);

        if (opdInfos != null || opdInfos.length > 0) {

            OpdInfoAdapter adapter = new OpdInfoAdapter(M18_I02_Query_List.this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Bind views and set listener
     */
    private void bindViews() {

        listView = (ListView) findViewById(R.id.list_view);
        ((Button) findViewById(R.id.btn_back)).setOnClickListener(this);
    }

    /**
     * 顯示 QR-Code
     * @param qrCode
     */
    private void showQrCode(Bitmap qrCode) {

        if (qrCode != null) {
            try {

                // Written to app-private storage under a fixed name, so each new code replaces the
                // previous file; the next screen reads it back by this name instead of getting the
                // bitmap in the intent.
                FileOutputStream out = openFileOutput("g_qr.png", MODE_PRIVATE);
                qrCode.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();

                // Recycled only after compress has written it out; the bitmap is not used again
                // here.
                qrCode.recycle();

                Intent intent = new Intent(context, M18_I03_QR.class);
                intent.putExtra("image", "g_qr.png");
                startActivity(intent);

            } catch (Exception e) {
                // A write failure is only logged, and the QR screen is not opened.
                e.printStackTrace();
            }
        }
        else {
            (new DialogHelper(context)).showAlert("", getString(R.string.TestReport_QR_Generate_Fail), getString(R.string.sure), null);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * Caches a row's child views on its root via setTag, so recycled rows skip the findViewById
     * lookups.
     */
    public final class ViewHolder {

        TextView    dateText;
        TextView    tipText;
        TextView    serviceTimeText;
        Button      tipButton;
        Button      checkinButton;
    }

    private class OpdInfoAdapter extends BaseAdapter {

        private LayoutInflater  inflater;

        public OpdInfoAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count is the length of the activity's opdInfos array.
            return opdInfos.length;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means no recycled row is available, so a new one is inflated and
            // its holder attached; otherwise the holder comes back from the tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.m18_i02_query_list_item, null);

                holder = new ViewHolder();
                holder.dateText = (TextView) convertView.findViewById(R.id.tv_TestDate);
                holder.tipText = (TextView) convertView.findViewById(R.id.tv_TestTip);
                holder.serviceTimeText = (TextView) convertView.findViewById(R.id.tv_ServiceTime);
                holder.tipButton = (Button) convertView.findViewById(R.id.btn_TestTip);
                holder.checkinButton = (Button) convertView.findViewById(R.id.btn_Checkin);

                convertView.setTag(holder);

            }
            else {

                holder = (ViewHolder) convertView.getTag();
            }

            // AssignDate arrives as yyyyMMdd and DateUtils rearranges it to yyyy/MM/dd, so the
            // eight digits split 4/2/2 with slashes between.
            String date = DateUtils.convertDateFormat(opdInfos[position].AssignDate, "yyyyMMdd", "yyyy/MM/dd", false);


            holder.dateText.setText(date);

            holder.tipText.setText(opdInfos[position].Notice);
            holder.serviceTimeText.setText(opdInfos[position].BloodDateTime);

            // Copied to a final local so the click listener captures this row's link rather than
            // reading opdInfos later.
            final String bloodLink = opdInfos[position].BloodLink;

            // Only links starting with "http", which also covers https, get a click handler.
            if (bloodLink != null && bloodLink.startsWith("http")) {

                holder.tipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        bundle.putString("isURL", "Y");
                        bundle.putString("title", getString(R.string.TestReport_Tip));
                        bundle.putString("URL", bloodLink);
                        bundle.putString("hospitalID", hospitalId);

                        Intent intent = new Intent(context, CImageViewer.class);
                        intent.putExtras(bundle);
                        M18_I02_Query_List.this.startActivity(intent);
                    }
                });
            }
            else {
                // Cleared explicitly because a recycled view could still carry the previous row's
                // listener.
                holder.tipButton.setOnClickListener(null);
            }

            final String chartOrIdNo = opdInfos[position].ChartOrIdNo;

            holder.checkinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 產生 QR-Code
                    if (chartOrIdNo == null || chartOrIdNo.equals("")
                            || chartOrIdNo.toLowerCase().equals("null")) {
                        // A null, empty or literal "null" number in any letter case produces no
                        // code and no message.
                        return;
                    }

                    // Each tap starts a new task instance, since an AsyncTask can be executed only
                    // once.
                    new QrCodeTask().execute(chartOrIdNo);
                }
            });

            return convertView;
        }
    }

    private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The true argument marks the progress dialog indeterminate.
            progressDialog = ProgressDialog.show(M18_I02_Query_List.this, "", getString(R.string.loading), true);
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Runs on a background thread; the bitmap or null is delivered to onPostExecute on the
            // main thread.
            return encodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onQrReady(result);
        }

        protected Bitmap encodeInBackground(String... params) {
            return encodeQr(params[0]);
        }

        protected void onQrReady(Bitmap bitmap) {
            // Dismissed before showQrCode so the dialog closes whether encoding succeeded or
            // returned null.
            progressDialog.dismiss();
            showQrCode(bitmap);
        }

        private Bitmap encodeQr(String data) {

            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // UTF-8 lets non-ASCII characters in the number be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            int codeWidth = 200;
            int codeHeight = 200;
            Bitmap bit;
            QRCodeWriter writer = new QRCodeWriter();
            try {
                // Level H is the highest QR error correction, recovering roughly 30 percent of
                // damaged codewords at the cost of more modules for the same data.
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                // With width and height given, the writer scales the symbol, quiet-zone margin
                // included, to a 200 by 200 matrix.
                BitMatrix bitMatrix =
                        writer.encode(
                                data,
                                BarcodeFormat.QR_CODE,
                                codeWidth,
                                codeHeight,
                                hints);

                bit = Bitmap.createBitmap(
                        codeWidth, codeHeight, Bitmap.Config.ARGB_8888);

                // Copies each matrix cell to one pixel, set cells black and clear cells white,
                // 40000 setPixel calls in all.
                for (int y = 0; y < codeHeight; y++) {
                    for (int x = 0; x < codeWidth; x++) {
                        int c = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        bit.setPixel(x, y, c);
                    }
                }
            }
            catch (WriterException e) {
                e.printStackTrace();
                // A null result makes showQrCode show the generation-failed alert.
                return null;
            }

            return bit;
        }
    }
}
