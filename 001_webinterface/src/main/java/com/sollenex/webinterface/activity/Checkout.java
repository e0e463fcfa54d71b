/*
 * Hosts the checkout page in a WebView and reports its outcome to a listener. open() stores the
 * listener in a static holder and starts this activity with the options JSON and the URL as intent
 * extras, and onCreate reads them back, builds a form-encoded body from the options and POSTs it
 * to the URL. Page scripts call back through PaymentWebViewInterface, which can set the return
 * URL, report errors or launch a UPI app. The UPI app's result comes back through onActivityResult
 * and is forwarded to the page function named in upiCallback. Errors and a confirmed back press
 * both close the screen and call onPaymentError.
 */
package com.sollenex.webinterface.activity;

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

import com.sollenex.webinterface.R;
import com.sollenex.webinterface.callbacks.PaymentResultListener;
import com.sollenex.webinterface.singalton.PaymentResultListenerInstance;
import com.sollenex.webinterface.utills.BaseUtils;
import com.sollenex.webinterface.utills.DialogUtils;
import com.sollenex.webinterface.utills.PgWebChromeClient;
import com.sollenex.webinterface.utills.PgWebViewClient;

import java.net.URLEncoder;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity that exposes methods to handle user interaction events on the payments UI.
 */

public class Checkout extends Activity implements DialogInterface.OnClickListener {

    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Request code for the UPI app launch; onActivityResult forwards a result only when this code
     * matches.
     */
    public static int ON_UPI_ACTIVITY_RESULT = 1;
    // Status codes
    public static String ERROR = "ERROR";
    /**
     * Status sent to onPaymentError when the user confirms leaving through the back dialog.
     */
    public static String BOUNCED = "BOUNCED";
    /**
     * Starts empty and is replaced by initReturnUrl with the query stripped.
     */
    private String retUrl = "";
    public Activity activity;
    private ProgressBar progressBar;
    private PaymentResultListener paymentResultListener;
    private JSONObject options;
    /**
     * Assigned in initViews and attached to the WebView at the end of onCreate.
     */
    View.OnKeyListener onBackPressed;
    private FrameLayout mErrorView;
    private WebView mWebView;
    private PaymentWebViewInterface paymentWebviewInterface;
    private PgWebViewClient pgWebViewClient;
    // Page function that gets the UPI app's result
    String upiCallback = "onResult";

    /**
     * The listener must be stored before startActivity because the new activity reads it from the
     * static holder in onCreate. The options travel as a string because Intent extras cannot hold
     * a JSONObject, so options must be non-null here.
     */
    public static void open(Activity activity, PaymentResultListener paymentResultListener, JSONObject options, String url){
        PaymentResultListenerInstance.setInstance(paymentResultListener);
        Intent intent = new Intent(activity, Checkout.class);
        intent.putExtra("options", options.toString());
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jiopay_fragment_checkout);
        // Kept so that the key lambda, handleError and PaymentWebViewInterface can reach this
        // activity.
        activity = this;

        try {
            paymentResultListener = PaymentResultListenerInstance.getInstance();
            options = new JSONObject(getIntent().getStringExtra("options"));
        } catch (JSONException e) {
            e.printStackTrace();
            // This runs before initViews, while mWebView is still null, so handleError's identity
            // check compares null with null and still proceeds.
            handleError(mWebView,ERROR, "Invalid options supplied.");
            return;
        }
        // Must run before the post because it looks up mWebView and installs the JavaScript bridge
        // before any page loads.
        initViews();

        String URL = getIntent().getStringExtra("url");
        String postData = null;
        try {
            // Handle options set by the merchant
            JSONObject theme = options.optJSONObject("theme");
            // getString throws JSONException when any of the three tokens is missing, which the
            // catch below turns into an error. cvv and vaultId default to empty values. For
            // example, a token "a b&c" is sent as "a+b%26c".
            postData = "appaccesstoken=" + URLEncoder.encode(options.getString("appaccesstoken"), "UTF8")
                    + "&appidtoken=" + URLEncoder.encode(options.getString("appidtoken"), "UTF8")
                    + "&intentid=" + URLEncoder.encode(options.getString("intentid"), "UTF-8")
                    + "&cvv=" + URLEncoder.encode(options.optString("cvv", ""), "UTF-8")
                    + "&vaultId=" + URLEncoder.encode(options.optString("vaultId", ""), "UTF-8");
            // Theme fields are added only when a theme object exists, and each missing field is
            // sent as an empty value.
            if(theme!=null){
                postData +="&brandColor=" + URLEncoder.encode(theme.optString("brandColor", ""), "UTF-8")
                        +"&bodyBgColor=" + URLEncoder.encode(theme.optString("bodyBgColor", ""), "UTF-8")
                        +"&bodyTextColor=" + URLEncoder.encode(theme.optString("bodyTextColor", ""), "UTF-8")
                        +"&headingText=" + URLEncoder.encode(theme.optString("headingText", ""), "UTF-8");
            }
            // After URL-encoding the body is plain ASCII, so the default charset in getBytes does
            // not change it.
            mWebView.postUrl(URL, postData.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            handleError(mWebView,ERROR, "Invalid options supplied.");
        }

        // The client is created with the current retUrl, which is still empty at this point; later
        // values reach it only through initReturnUrl.
        updateWebViewUrlListener();

        // The WebView needs focus to receive key events, so that onBackPressed can intercept the
        // back key.
        mWebView.setFocusableInTouchMode(true);
        mWebView.requestFocus();
        mWebView.setOnKeyListener(onBackPressed);
    }

    private void initViews() {
        // Only the key-up of BACK is consumed. Returning true stops the default back handling, and
        // the dialog uses this activity as its click listener, so a button press lands in onClick.
        onBackPressed = (v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                DialogUtils.showDialog(activity,this);
                return true;
            }
            return false;
        };

        mWebView = findViewById(R.id.mWebView);
        progressBar = findViewById(R.id.progressBar);
        try {
            // Tints the spinner with theme.brandColor. A missing theme or an unparseable colour
            // throws and is only logged, which leaves the default tint.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(options.getJSONObject("theme").getString("brandColor")), PorterDuff.Mode.SRC_IN);
        } catch (Exception exception) {
            Log.e("Exception",exception.getMessage());
        }
        mErrorView = findViewById(R.id.error_view);
        // Created after the mWebView lookup because the bridge keeps that reference.
        paymentWebviewInterface = new PaymentWebViewInterface(this,mWebView);
        BaseUtils.setWebViewSettings(mWebView, paymentWebviewInterface);
        mWebView.addJavascriptInterface(paymentWebviewInterface, "JioPaymentWebViewInterface");
    }

    private void updateWebViewUrlListener(){

        pgWebViewClient = new PgWebViewClient(activity,paymentResultListener,progressBar, retUrl);
        mWebView.setWebViewClient(pgWebViewClient);
        mWebView.setWebChromeClient(new PgWebChromeClient());
    }

    public void initReturnUrl( String retUrl, WebView webview){
        // Calls coming from any WebView other than the one this activity owns are ignored.
        if (webview == mWebView) {
            this.retUrl = BaseUtils.removeQueryParam(retUrl);
            // Null before updateWebViewUrlListener has run; after that, the client receives every
            // new value here.
            if (pgWebViewClient != null) {
                pgWebViewClient.updateRetUrl(this.retUrl);
            }
        }
    }

    public void handleError(WebView webview,String status_code, String error_msg) {
        if (webview == mWebView) {
            // Posted to the UI thread because bridge methods are called on a WebView background
            // thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is closed first, and then the listener is notified.
                    activity.onBackPressed();
                    paymentResultListener.onPaymentError(status_code,error_msg);
                }
            });
        }
    }

    /**
     *
     * Override of the click listener method for the Alert Dialog
     */
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored, so any button that calls this listener reports BOUNCED.
        handleError(mWebView,BOUNCED,"Transaction canceled by user.");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, so extras are forwarded whether the UPI app succeeded or was
        // cancelled.
        if (requestCode == ON_UPI_ACTIVITY_RESULT) {
            String result = getJSONFromIntentData(data).toString();
            // upiCallback stays "onResult" unless a MAKE_UPI_PAYMENT message has replaced it.
            paymentWebviewInterface.sendCallBackToJS(mWebView, upiCallback, result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies each extra of the result into a JSON object. A null intent or missing extras yield
     * "{}", and values that put rejects are skipped silently.
     */
    JSONObject getJSONFromIntentData(Intent data) {
        JSONObject jsonObject = new JSONObject();
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                Set<String> keySet = bundle.keySet();
                for (String key : keySet) {
                    try {
                        jsonObject.put(key, bundle.get(key));
                    } catch (JSONException ignored) { }
                }
            }
        }
        return jsonObject;
    }
}
