/*
 * Bridges page JavaScript to the activity, with one instance per web view. `postMessage` parses a
 * JSON message such as {"event":...,"data":...} and dispatches on the event name. Failures collect
 * in a single message that is reported once at the end through `Checkout.handleError`, which acts
 * only for the main view. `sendCallBackToJS` sends results back by loading a `javascript:` call on
 * the view's thread.
 */
package com.sollenex.webinterface.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sollenex.webinterface.utills.BaseUtils;
import com.sollenex.webinterface.utills.Errors;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentWebViewInterface  {

    private final Checkout checkout;
    private final WebView mWebview;

    public PaymentWebViewInterface(Checkout checkout, WebView mWebView) {
        this.checkout = checkout;
        mWebview = mWebView;
    }

    /**
     * Runs on a WebView bridge thread, not the UI thread, which is why view work below is posted.
     */
    @JavascriptInterface
    public void postMessage(String value) {
        // ERROR is replaced only by a page-supplied SEND_ERROR code. An errorMsg that is still
        // blank at the end means no report, and unknown events or a missing "event" do nothing.
        String statusCode = Checkout.ERROR;
        String errorMsg = "";
        try {
            JSONObject jsonObj = new JSONObject(value);
            if (jsonObj.has("event")) {
                String event = jsonObj.getString("event");
                switch (event) {
                    case "INIT_RET_URL":
                        if (jsonObj.has("data")) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            if (data.has("ret_url")) {
                                checkout.initReturnUrl(data.getString("ret_url"), mWebview);
                            } else {
                                errorMsg = Errors.RETURN_URL_NOT_FOUND;
                            }
                        } else {
                            errorMsg = Errors.RETURN_URL_NOT_FOUND;
                        }
                        break;

                    // Example: data {"status_code":"X","error_msg":"Y"} leads to
                    // handleError(view,"X","Y"). If either key is missing, the default message is
                    // sent with ERROR.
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

                    case "CLOSE_CHILD_WINDOW":
                        List<WebView> webViewList = checkout.getWebviewList();
                        int currentWebviewIndex = webViewList.indexOf(mWebview);
                        // Index 0 is the main view and -1 means the view is not listed, so only
                        // pop-ups close. The parent page is told first, then this view is removed
                        // and destroyed on the UI thread.
                        if (currentWebviewIndex > 0) {
                            final WebView directParent = webViewList.get(currentWebviewIndex - 1);
                            directParent.post(new Runnable() {
                                @Override
                                public void run() {
                                    directParent.loadUrl("javascript:jiopayCloseChildWindow()");
                                }
                            });
                            checkout.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webViewList.remove(mWebview);
                                    if(mWebview.getParent() != null) {
                                        ((ViewGroup) mWebview.getParent()).removeView(mWebview);
                                    }
                                    mWebview.destroy();
                                }
                            });
                        }
                        break;
                    case "GET_INSTALLED_UPI_APPS":
                        String installedUPIApps = BaseUtils.getAllInstalledUpiApps(checkout.activity);
                        // "onResult" holds the name of the page function that receives the list of
                        // apps.
                        String callbackMethod = jsonObj.getString("onResult");
                        sendCallBackToJS(mWebview,callbackMethod,installedUPIApps);
                        break;

                    case "MAKE_UPI_PAYMENT":
                        // The callback and the requesting view are stored before the scheme check,
                        // so `onActivityResult` can route the app's answer back to this view.
                        checkout.upiCallback = jsonObj.getString("onResult");
                        checkout.upiWebView = mWebview;
                        String uri = jsonObj.getString("uri");
                        String packageName = jsonObj.optString("package","");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        if (!packageName.isEmpty())
                            intent.setPackage(packageName);
                        // Only `upi:` URIs are launched; for any other scheme INVALID_UPI_URI is
                        // reported. The optional package narrows which app opens it.
                        if (!"upi".equals(intent.getScheme())) {
                            errorMsg = Errors.INVALID_UPI_URI;
                            break;
                        }
                        checkout.activity.startActivityForResult(intent, Checkout.ON_UPI_ACTIVITY_RESULT);
                        break;

                }
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing "onResult", "uri" or "event" value, is reported with
            // the parser's message.
            errorMsg = e.getMessage();
            e.printStackTrace();
        }
        if (!errorMsg.trim().isEmpty()) {
            checkout.handleError(mWebview, statusCode, errorMsg);
        }
    }

    public void sendCallBackToJS(WebView webView, String callBack, String response) {
        // The response is passed as an escaped string literal so it cannot break out of the call
        final String jsResponse = "javascript:" + callBack + "(" + JSONObject.quote(response) + ")";
        // Example: callBack "cb" with response {"a":1} loads javascript:cb("{\"a\":1}"), so the
        // page receives a string it must parse. It is posted because `loadUrl` must run on the
        // view's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(jsResponse);
            }
        });
    }
}
