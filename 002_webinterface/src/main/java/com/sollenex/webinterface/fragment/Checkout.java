/*
 * Hosts the payment page in a full-screen activity and returns its outcome to a
 * `PaymentResultListener`. `open` parks the listener in a shared holder and passes the options as
 * a JSON string, and `onCreate` reads both back. It then form-posts tokens and theme values to the
 * checkout URL and wires the web view clients and the JavaScript bridge. The page reports back
 * through `PaymentWebViewInterface`, which calls `initReturnUrl`, `handleError` and the UPI
 * launch. Results from a UPI app return through `onActivityResult`, and every error or cancel ends
 * in `handleError`.
 */
package com.sollenex.webinterface.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.sollenex.webinterface.R;
import com.sollenex.webinterface.callbacks.PaymentResultListener;
import com.sollenex.webinterface.singalton.PaymentResultListenerInstance;
import com.sollenex.webinterface.utills.BaseUtils;
import com.sollenex.webinterface.utills.DialogUtils;
import com.sollenex.webinterface.utills.PermissionUtils;
import com.sollenex.webinterface.utills.PgWebChromeClient;
import com.sollenex.webinterface.utills.PgWebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Checkout extends Activity implements DialogInterface.OnClickListener {
    /**
     * Request code passed along with the location permission request in `onCreate`.
     */
    private final static int LOCATION_PERMISSION_REQUEST_CODE = 1;
    public static String ERROR = "ERROR";
    public static String BOUNCED = "BOUNCED";
    /**
     * Still empty when `updateWebViewUrlListener` builds the client. It is filled later, query
     * stripped, by `initReturnUrl`.
     */
    private String retUrl = "";
    public Activity activity;
    private PaymentResultListener paymentResultListener;
    private WebView mWebView;
    private ProgressBar progressBar;
    private PgWebViewClient pgWebViewClient;
    private FrameLayout mErrorView;
    private PaymentWebViewInterface paymentWebviewInterface;
    /**
     * Shared with `PaymentWebViewInterface`, which launches the UPI app with it, so
     * `onActivityResult` can match the answer.
     */
    public static int ON_UPI_ACTIVITY_RESULT = 1;
    private JSONObject options;
    /**
     * Index 0 is always the main view, added in `initViews`. Pop-up views are appended by
     * `PgWebChromeClient`, and `CLOSE_CHILD_WINDOW` treats index minus one as a view's parent.
     */
    private ArrayList<WebView> webviewArray = new ArrayList<>();
    // Page function and web view that get the UPI app's result
    String upiCallback = "onResult";
    WebView upiWebView;

    /**
     * The listener must be stored before the activity starts, because `onCreate` fetches it from
     * the holder. Options travel in their string form and are parsed again there.
     */
    public static void open(Activity activity, PaymentResultListener paymentResultListener, JSONObject options) {
        PaymentResultListenerInstance.setInstance(paymentResultListener);
        Intent intent = new Intent(activity, Checkout.class);
        intent.putExtra("options", options.toString());
        activity.startActivity(intent);
    }

    public void addWebview(WebView webview) {
        webviewArray.add(webview);
    }

    /**
     * Returns the live list, so callers that remove a view change it here too.
     */
    public ArrayList getWebviewList() {
        return webviewArray;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_checkout);
        // If parsing throws, `options` stays null and the later reads of it fail inside the try
        // blocks below.
        try {
            paymentResultListener = PaymentResultListenerInstance.getInstance();
            options = new JSONObject(getIntent().getStringExtra("options"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set before any path that can reach `handleError` or `updateWebViewUrlListener`, both of
        // which use it.
        activity = this;
        initViews();
        String URL = "https://checkout.jiopay.com/";

        if (PermissionUtils.shouldShowPermissionDialog()
                && !PermissionUtils.isPermissionsGranted(activity, PermissionUtils.LOCATION_PERMISSIONS)) {
            PermissionUtils.requestPermission(activity, PermissionUtils.LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
        }
        String postData = null;
        try {
            JSONObject theme = options.getJSONObject("theme");
            // All seven keys are required, and a missing one throws, which is reported below as
            // ERROR. Each value is URL-encoded so that `&` or `=` inside a token cannot split the
            // body; for example "a b&c" becomes "a+b%26c".
            postData = "appaccesstoken=" + URLEncoder.encode(options.getString("appaccesstoken"), "UTF8")
                    + "&appidtoken=" + URLEncoder.encode(options.getString("appidtoken"), "UTF8")
                    + "&intentid=" + URLEncoder.encode(options.getString("intentid"), "UTF-8")
                    + "&brandColor=" + URLEncoder.encode(theme.getString("brandColor"), "UTF-8")
                    + "&bodyBgColor=" + URLEncoder.encode(theme.getString("bodyBgColor"), "UTF-8")
                    + "&bodyTextColor=" + URLEncoder.encode(theme.getString("bodyTextColor"), "UTF-8")
                    + "&headingText=" + URLEncoder.encode(theme.getString("headingText"), "UTF-8");
            mWebView.postUrl(URL, postData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the activity, then tells the listener, with the ERROR status.
            handleError(mWebView, ERROR, "Invalid options supplied.");
        }
        updateWebViewUrlListener();
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        mWebView.setOnKeyListener(onBackPressed);
    }

    /**
     * Only the key release is consumed, and returning true stops the web view from navigating
     * back. The dialog's button clicks come back to `onClick`.
     */
    View.OnKeyListener onBackPressed = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            DialogUtils.showDialog(activity, this);
            return true;
        }
        return false;
    };

    /**
     * The main view is added to the list first, which keeps it at index 0.
     */
    private void initViews() {
        mWebView = findViewById(R.id.mWebView);
        webviewArray.add(mWebView);
        progressBar = findViewById(R.id.progressBar);
        try {
            // Tints the spinner with a color string such as "#1A73E8". On a parse error it only
            // logs and keeps the default color.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(options.getJSONObject("theme").getString("brandColor")), PorterDuff.Mode.SRC_IN);
        } catch (Exception exception) {
            Log.e("Exception", exception.getMessage());
        }
        mErrorView = findViewById(R.id.error_view);

        // The page reaches this object under the bridge name given below.
        paymentWebviewInterface = new PaymentWebViewInterface(this, mWebView);
        BaseUtils.setWebViewSettings(mWebView, paymentWebviewInterface);
        mWebView.addJavascriptInterface(paymentWebviewInterface, "JioPaymentWebViewInterface");
    }

    private void updateWebViewUrlListener() {
        pgWebViewClient = new PgWebViewClient(activity, paymentResultListener, progressBar, retUrl);
        mWebView.setWebViewClient(pgWebViewClient);
        mWebView.setWebChromeClient(new PgWebChromeClient(activity, this, progressBar));
    }

    /**
     * Only the main view may set the return URL, so requests from pop-ups are ignored. If the
     * client does not exist yet, the stored field is picked up when it is built.
     */
    public void initReturnUrl(String retUrl, WebView webview) {
        if (webview == mWebView) {
            this.retUrl = BaseUtils.removeQueryParam(retUrl);
            if (pgWebViewClient != null)
                pgWebViewClient.updateRetUrl(this.retUrl);
        }
    }

    /**
     * Errors from pop-up views are dropped. The work is posted to the UI thread because bridge
     * calls arrive on another thread. The activity closes before the listener is told.
     */
    public void handleError(WebView webview, final String status_code, final String error_msg) {
        if (webview == mWebView) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.onBackPressed();
                    paymentResultListener.onPaymentError(status_code, error_msg);
                }
            });
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // `which` is ignored, so any button the dialog routes here reports a user cancel with
        // BOUNCED.
        handleError(mWebView, BOUNCED, "Transaction canceled by user.");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // `resultCode` is not checked, so even a cancelled UPI app sends its extras, or "{}" when
        // there is no data. The answer goes to the view that asked, or to the main view if none
        // was recorded.
        if (requestCode == ON_UPI_ACTIVITY_RESULT) {
            String result = getJSONFromIntentData(data).toString();
            paymentWebviewInterface.sendCallBackToJS(upiWebView == null ? mWebView : upiWebView, upiCallback, result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Collects all extras of the returned intent into a JSON object
    JSONObject getJSONFromIntentData(Intent data) {
        // Example: extras {Status=SUCCESS, txnId=7} become {"Status":"SUCCESS","txnId":7}. Keys
        // that `put` rejects are skipped quietly.
        JSONObject jsonObject = new JSONObject();
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    try {
                        jsonObject.put(key, bundle.get(key));
                    } catch (JSONException e) {

                    }
                }

            }
        }
        return jsonObject;
    }


}
