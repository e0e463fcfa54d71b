/*
 * Follows the page loads of a payment WebView. Each load start shows the progress bar and each
 * finish hides it. A load starting at the return URL finishes the activity and reports success
 * with only the paymentId query value. While retUrl is empty, as before updateRetUrl, no load
 * counts as a return.
 */
package com.sollenex.webinterface.utills;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollenex.webinterface.callbacks.PaymentResultListener;

public class PgWebViewClient extends WebViewClient {

    private final Activity activity;
    private final PaymentResultListener paymentResultListener;
    private final ProgressBar progressBar;
    /**
     * Compared with the loaded URL minus its query, so it must be stored query-free to ever match.
     * It must not be null, because onPageStarted calls isEmpty on it.
     */
    private String retUrl;

    public PgWebViewClient(Activity activity, PaymentResultListener paymentResultListener, ProgressBar progressBar, String retUrl) {
        this.activity = activity;
        this.paymentResultListener = paymentResultListener;
        this.progressBar = progressBar;
        this.retUrl = retUrl;
    }

    public void updateRetUrl(String retUrl) {
        this.retUrl = retUrl;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
        // The page has gone to the return URL: the payment is over
        if (!retUrl.isEmpty() && BaseUtils.removeQueryParam(url).equals(retUrl)) {
            Uri uri = Uri.parse(url);
            activity.finish();
            // Absent from the query, paymentId is reported as null. For
            // …/done?status=SUCCESS&paymentId=pay_1 it is pay_1, and status is not passed on.
            paymentResultListener.onPaymentSuccess(uri.getQueryParameter("paymentId"));
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);
    }
}
