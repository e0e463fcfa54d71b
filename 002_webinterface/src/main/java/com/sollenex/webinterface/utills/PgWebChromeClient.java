/*
 * Serves pop-up windows that pages open. Each new window is a full-size `WebView` stacked over its
 * opener in the same container, with its own bridge, back-key dialog, progress client and another
 * instance of this class, so nested pop-ups work the same way. Each one is appended to the
 * `Checkout` list, and closing removes it from the layout and the list and destroys it.
 * Geolocation prompts are answered here too.
 */
package com.sollenex.webinterface.utills;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollenex.webinterface.fragment.Checkout;
import com.sollenex.webinterface.fragment.PaymentWebViewInterface;

public class PgWebChromeClient extends WebChromeClient {
    private final Activity activity;
    private final Checkout checkout;
    private final ProgressBar progressBar;

    public PgWebChromeClient(Activity activity, Checkout checkout, ProgressBar progressBar) {
        this.activity = activity;
        this.checkout = checkout;
        this.progressBar = progressBar;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Log.e("HTAG", "onCreateWindow");
        WebView newWebView = new WebView(activity);
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Two separate bridge instances are made, both bound to the new view: one goes to the
        // settings helper and one is registered for the page.
        BaseUtils.setWebViewSettings(newWebView,new PaymentWebViewInterface(checkout,newWebView));
        newWebView.addJavascriptInterface(new PaymentWebViewInterface(checkout,newWebView), "JioPaymentWebViewInterface");
        ((ViewGroup) view.getParent()).addView(newWebView);

        newWebView.setFocusableInTouchMode(true);
        newWebView.requestFocus();
        newWebView.setOnKeyListener((v, keyCode, event) -> {
            Log.i("HTAG", "keyCode: " + keyCode);
            // Reacts on key press, while the main view reacts on key release; both open the same
            // cancel dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                DialogUtils.showDialog(activity, checkout);
                return true;
            }
            return false;
        });
        // Handing the view over through the transport lets WebView load the pop-up into it.
        // Returning true confirms that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        newWebView.setWebViewClient(new WebViewClient() {
            // Every link stays inside this pop-up view.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("HTAG1", url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        newWebView.setWebChromeClient(new PgWebChromeClient(activity, checkout, progressBar));

        // Appended after its opener, which `CLOSE_CHILD_WINDOW` relies on to find the parent at
        // index minus one.
        checkout.addWebview(newWebView);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Log.d("Location", "callback");
        // Allows each request but does not retain the choice, so later requests prompt again.
        callback.invoke(origin, true, false);
    }

    @Override
    public void onCloseWindow(WebView window) {
        super.onCloseWindow(window);
        Log.d("HTAG", "Window close");
        // Removed from the layout and the list before being destroyed.
        if (window.getParent() != null) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        checkout.getWebviewList().remove(window);
        window.destroy();
    }
}
