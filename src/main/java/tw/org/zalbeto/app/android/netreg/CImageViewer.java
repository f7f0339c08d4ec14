package tw.org.zalbeto.app.android.netreg;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.net.URISyntaxException;

/**
 * The suppressions cover turning on JavaScript below and the anonymous Handler subclass.
 */
@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class CImageViewer extends ActivityParent implements View.OnClickListener {

    private WebView webView;
    private ProgressDialog loadingDialog;
    private String url, isUrlFlag;
    private Button backButton;
    private String hospitalId;

    // Created on the UI thread, so it runs dismissals there even when the timer thread sends the
    // message. Both senders may fire, and dismissing an already hidden dialog has no effect.
    Handler dismissHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
        }
    };

    private void openMainHospital() {
        Bundle bundle = new Bundle();
        bundle.putString("hospitalID", hospitalId);
        Intent intent = new Intent(this, M01_I03_HospitalMain.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnImageViewerBack:
                finish();
                break;
            case R.id.btnImageViewerMain:
                openMainHospital();
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v_image_viewer);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras, and isURL must be among them, because
        // getString's result is used directly.
        hospitalId = bundle.getString("hospitalID");
        TextView titleTextView = (TextView)findViewById(R.id.txtImageViwerTitle);
        titleTextView.setText(bundle.getString("title"));

        backButton = (Button)findViewById(R.id.btnImageViewerBack);
        backButton.setOnClickListener(this);
        Button mainButton = (Button)findViewById(R.id.btnImageViewerMain);
        mainButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.mybrowser);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        //set to true to load pages to fit the screen size
        settings.setLoadWithOverviewMode(true);
        //set to true to enable wide viewport for the webview.
        settings.setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                dismissHandler.sendEmptyMessage(0);
                Log.d("@@@@", "url=" + url);
                super.onPageFinished(v, url);

            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                super.onReceivedClientCertRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("intent://")) {
                    try {
                        Context context = view.getContext();
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                        if (intent != null) {
                            view.stopLoading();
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            view.loadUrl(fallbackUrl);
                            return true;
                        }
                    } catch (URISyntaxException e) {
                        Log.e("@@@@", "Can't resolve intent://", e);
                    }
                }
                return false;
            }
        });
        // Shown before any load starts, so onPageFinished always finds the dialog set.
        loadingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
        isUrlFlag = bundle.getString("isURL");
        if (isUrlFlag.equals("Y")) {
            url = bundle.getString("URL");
            Log.d("@@@@", "url=" + url);
            if(url.startsWith("intent://"))
            {
                try {
                    Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (appIntent != null) {
                        String fallbackUrl = appIntent.getStringExtra("browser_fallback_url");
                        Log.d("@@@@", "fallbackUrl=" + fallbackUrl);
                        webView.loadUrl(fallbackUrl);
                    }
                } catch (Exception e) {
                    Log.d("@@@@", "Exception=" + e.getMessage());
                }
            }else {
                webView.loadUrl(url);
            }
        } else {
            String imageUri = bundle.getString("imageFile");
            if (!imageUri.equals("")) {
                url = bundle.getString("imageFile");
                // escape the path before placing it in the HTML attribute
                String safeUrl = url.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;")
                        .replace("<", "&lt;").replace(">", "&gt;");
                // The escaping above replaces & first, so the & in the entities added later is not
                // escaped again. For example, a'b.png becomes a&#39;b.png inside the single-quoted
                // src. The asset base URL resolves relative paths against the app's assets.
                String script = "<body style=\"margin:0;padding:0;border:0;\">" +
                        "<img width=\"100%\" src='" + safeUrl + "' /></body>";
                webView.loadDataWithBaseURL("file:///android_asset/", script, "text/html", "utf-8", null);
            } else {
                // With no image file, URL is read as a path relative to the assets folder.
                url = bundle.getString("URL");
                webView.loadUrl("file:///android_asset/" + url);
            }
        }

        // Waits 15 one-second steps and then dismisses the dialog in case the page never finishes.
        // An interrupted sleep ends the wait early and dismisses right away.
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 15; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                dismissHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Later dismiss messages then find the dialog already gone.
        loadingDialog.dismiss();
        super.onDestroy();
    }
}
