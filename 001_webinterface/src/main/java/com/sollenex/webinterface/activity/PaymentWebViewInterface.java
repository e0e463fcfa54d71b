/*
 * Bridge object the page calls through postMessage with a JSON message whose "event" field picks
 * an action: storing a return URL, reporting an error, listing UPI apps or launching a UPI app.
 * Any failure sets errorMsg. A non-blank errorMsg at the end is passed with statusCode to
 * Checkout.handleError, which closes the screen. Replies to the page go through sendCallBackToJS,
 * which calls a named page function with one quoted string.
 */
package com.sollenex.webinterface.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sollenex.webinterface.utills.BaseUtils;
import com.sollenex.webinterface.utills.Errors;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWebViewInterface {

    private final Checkout checkout;
    private final WebView mWebview;

    public PaymentWebViewInterface(Checkout checkout,WebView mWebView) {
        this.checkout = checkout;
        this.mWebview = mWebView;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void postMessage(String value) {

        // The status for every error except a SEND_ERROR that carries both of its fields.
        String statusCode = Checkout.ERROR;
        // Stays empty on success, so unknown events and messages without "event" end with no
        // action.
        String errorMsg = "";

        try {
            JSONObject jsonObj = new JSONObject(value);
            if (jsonObj.has("event")){
                String event = jsonObj.getString("event");
                switch (event) {
                    case "INIT_RET_URL":
                        if (jsonObj.has("data")) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            if (data.has("ret_url")) {
                                checkout.initReturnUrl(data.getString("ret_url"),mWebview);
                            } else {
                                errorMsg = Errors.RETURN_URL_NOT_FOUND;
                            }
                        } else {
                            errorMsg = Errors.RETURN_URL_NOT_FOUND;
                        }
                        break;

                    case "SEND_ERROR":
                        if (jsonObj.has("data")) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            if (data.has("status_code") && data.has("error_msg")) {
                                statusCode = data.getString("status_code");
                                errorMsg = data.getString("error_msg");
                            } else {
                                errorMsg = Errors.DEFAULT_ERROR_MSG;
                            }
                        } else {
                            errorMsg = Errors.DEFAULT_ERROR_MSG;
                        }
                        break;

                    case "GET_INSTALLED_UPI_APPS":
                        // A missing "onResult" throws JSONException, which the catch below
                        // reports.
                        String installedUPIApps = BaseUtils.getAllInstalledUpiApps(checkout.activity);
                        String callbackMethod = jsonObj.getString("onResult");
                        sendCallBackToJS(mWebview, callbackMethod,installedUPIApps);
                        break;

                    case "MAKE_UPI_PAYMENT":
                        // Fails with a JSONException when no callback is given
                        checkout.upiCallback = jsonObj.getString("onResult");
                        String uri = jsonObj.getString("uri");
                        String packageName = jsonObj.optString("package","");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        if(!packageName.isEmpty()){
                            intent.setPackage(packageName);
                        }
                        if (!"upi".equals(intent.getScheme())) {
                            errorMsg = Errors.INVALID_UPI_URI;
                            break;
                        }
                        checkout.activity.startActivityForResult(intent, Checkout.ON_UPI_ACTIVITY_RESULT);
                        break;
                }
            }
        }catch (JSONException e){
            // Malformed JSON, missing keys and wrong types all end here, and the exception message
            // becomes the error text.
            errorMsg = e.getMessage();
            e.printStackTrace();
        }

        // trim makes a message of only whitespace count as no error.
        if(!errorMsg.trim().isEmpty()) {
            checkout.handleError(mWebview,statusCode, errorMsg);
        }
    }

    /**
     * Runs through post on the WebView's thread because callers may be on the bridge thread.
     * JSONObject.quote turns {"a":1} into "{\"a\":1}", while the callback name is inserted
     * unchanged.
     */
    public void sendCallBackToJS(WebView webView,String callBack, String response){
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Pass the response as a properly escaped JavaScript string literal
                webView.loadUrl("javascript:" + callBack + "("+ JSONObject.quote(response) +")");
            }
        });
    }
}
