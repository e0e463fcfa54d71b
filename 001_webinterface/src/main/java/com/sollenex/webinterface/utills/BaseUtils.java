package com.sollenex.webinterface.utills;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseUtils {

    /**
     * Settings the payment page needs. The bridge is either part's PaymentWebViewInterface;
     * the caller registers it on the WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setWebViewSettings(WebView webView, Object paymentWebViewInterface) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    /**
     * Return the url without its query
     */
    public static String removeQueryParam(String url) {
        int queryStart = url.indexOf('?');
        return queryStart < 0 ? url : url.substring(0, queryStart);
    }

    /**
     * Return the installed apps that open upi:// links as a JSON array of {package, name}
     */
    public static String getAllInstalledUpiApps(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        Intent upiIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay"));
        JSONArray upiApps = new JSONArray();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(upiIntent, 0)) {
            JSONObject upiApp = new JSONObject();
            try {
                upiApp.put("package", resolveInfo.activityInfo.packageName);
                upiApp.put("name", resolveInfo.loadLabel(packageManager).toString());
            } catch (JSONException ignored) { }
            upiApps.put(upiApp);
        }
        return upiApps.toString();
    }
}
