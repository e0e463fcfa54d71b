/*
 * Drives the Checkout activity as a merchant app would. Checkout.open starts it, and the test
 * builds it from the Intent that open started. ShadowPostingWebView captures the POST body and the
 * JS bridge, and post feeds JSON messages to the bridge. Every listener callback is appended to
 * results as text, so each test asserts the exact sequence. The tests cover the form encoding, the
 * theme tint, option checks, return-URL detection, page errors, UPI app listing and payment, the
 * back-key dialog, the progress bar and geolocation.
 */
package com.sollenex.webinterface.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollenex.webinterface.R;
import com.sollenex.webinterface.callbacks.PaymentResultListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class CheckoutTest {

    /**
     * The page URL handed to Checkout.open. The first test checks that the options are posted to
     * exactly this address.
     */
    private static final String URL = "https://pay.test/checkout";

    /**
     * Success is recorded as "success <status> <paymentId>" and errors as "<code>: <message>", so
     * one list shows both order and count.
     */
    private final List<String> results = new ArrayList<>();
    private final PaymentResultListener listener = new PaymentResultListener() {
        @Override
        public void onPaymentSuccess(String status, String paymentId) {
            results.add("success " + status + " " + paymentId);
        }

        @Override
        public void onPaymentError(String status_code, String error_msg) {
            results.add(status_code + ": " + error_msg);
        }
    };
    private Checkout checkout;
    private WebView webView;
    private ShadowPostingWebView page;

    /**
     * Some values need form encoding. "access token" must become access+token, "id&1" must become
     * id%261, and each '#' in the theme colours must become %23.
     */
    private JSONObject options(boolean withTheme) throws JSONException {
        JSONObject options = new JSONObject()
                .put("appaccesstoken", "access token").put("appidtoken", "id&1").put("intentid", "in-1");
        if (withTheme) {
            options.put("theme", new JSONObject().put("brandColor", "#FF0000").put("bodyBgColor", "#FFFFFF")
                    .put("bodyTextColor", "#000000").put("headingText", "Pay"));
        }
        return options;
    }

    /** As a merchant app: Checkout.open, then the activity it starts. */
    private void open(JSONObject options) {
        Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
        Checkout.open(merchant, listener, options, URL);
        Intent started = shadowOf(merchant).getNextStartedActivity();
        // Checkout is built from the very Intent that open started, so whatever open puts into it
        // reaches the activity.
        checkout = Robolectric.buildActivity(Checkout.class, started).setup().get();
        webView = checkout.findViewById(R.id.mWebView);
        // Gives the test access to postedUrl, postedData and the bridge object registered on this
        // WebView.
        page = Shadow.extract(webView);
    }

    /** The page posts a message to the JS bridge. */
    private void post(String message) {
        ((PaymentWebViewInterface) page.bridge).postMessage(message);
        // Draining the main looper makes any listener call, loadUrl or finish that the bridge
        // posts happen before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPostsOptionsAndTintsProgressBar() throws Exception {
        open(options(true));
        assertEquals(URL, page.postedUrl);
        // The field order is fixed. cvv and vaultId are sent empty when the options lack them, and
        // the theme fields follow them flattened.
        assertEquals("appaccesstoken=access+token&appidtoken=id%261&intentid=in-1&cvv=&vaultId="
                + "&brandColor=%23FF0000&bodyBgColor=%23FFFFFF&bodyTextColor=%23000000&headingText=Pay", page.postedData);
        ProgressBar progressBar = checkout.findViewById(R.id.progressBar);
        // brandColor #FF0000 equals Color.RED, applied with SRC_IN to the indeterminate drawable.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                progressBar.getIndeterminateDrawable().getCurrent().getColorFilter());
        // Opening alone must report nothing to the listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void openWithoutThemePostsNoThemeFields() throws Exception {
        open(options(false).put("cvv", "123").put("vaultId", "v1"));
        // Without a theme no theme fields are sent, while the given cvv and vaultId are carried
        // through.
        assertEquals("appaccesstoken=access+token&appidtoken=id%261&intentid=in-1&cvv=123&vaultId=v1", page.postedData);
    }

    @Test
    public void missingOptionIsInvalid() throws Exception {
        JSONObject options = options(true);
        options.remove("intentid");
        open(options);
        // The invalid-options report is only checked after the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR: Invalid options supplied."), results);
        // Bad options both report an error and close the activity.
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void returnUrlEndsCheckoutWithItsStatusAndPaymentId() throws Exception {
        open(options(true));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String returned = "https://shop.test/done?status=SUCCESS&paymentId=pay_1";
        // No return URL has been stored yet, so even a URL that carries a status and a paymentId
        // ends nothing.
        client.onPageStarted(webView, returned, null);
        assertTrue("no return URL stored yet", results.isEmpty());

        // The stored URL carries order=7 while the later URL carries other query values, so the
        // match ignores the query on both sides.
        post("{\"event\":\"INIT_RET_URL\",\"data\":{\"ret_url\":\"https://shop.test/done?order=7\"}}");
        // A different path does not match, even with a status value.
        client.onPageStarted(webView, "https://shop.test/other?status=SUCCESS", null);
        assertTrue(results.isEmpty());
        client.onPageStarted(webView, returned, null);
        // status SUCCESS and paymentId pay_1 are taken from the query of the loaded URL.
        assertEquals(List.of("success SUCCESS pay_1"), results);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void returnUrlMissingIsAnError() throws Exception {
        open(options(true));
        post("{\"event\":\"INIT_RET_URL\",\"data\":{}}");
        post("{\"event\":\"INIT_RET_URL\"}");
        // A data object without ret_url and a message with no data fail the same way. Each message
        // is reported on its own, which gives two entries.
        assertEquals(List.of("ERROR: Return URL not found", "ERROR: Return URL not found"), results);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void pageErrorsReachTheListener() throws Exception {
        open(options(true));
        // Both status_code and error_msg present: they pass through unchanged as "FAILED: Card
        // declined".
        post("{\"event\":\"SEND_ERROR\",\"data\":{\"status_code\":\"FAILED\",\"error_msg\":\"Card declined\"}}");
        // A missing error_msg, or missing data, falls back to the generic ERROR text.
        post("{\"event\":\"SEND_ERROR\",\"data\":{\"status_code\":\"FAILED\"}}");
        post("{\"event\":\"SEND_ERROR\"}");
        post("not json");
        // The expected parse message is produced by org.json from the same input, so the test does
        // not hard-code the library's wording.
        String parseError = null;
        try {
            new JSONObject("not json");
        } catch (JSONException e) {
            parseError = e.getMessage();
        }
        assertEquals(List.of("FAILED: Card declined", "ERROR: An error has been occurred",
                "ERROR: An error has been occurred", "ERROR: " + parseError), results);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void installedUpiAppsGoToThePageFunction() throws Exception {
        open(options(true));
        post("{\"event\":\"GET_INSTALLED_UPI_APPS\",\"onResult\":\"showApps\"}");
        // With no UPI app installed the array is "[]". It is passed quoted, as a JavaScript string
        // argument.
        assertEquals("javascript:showApps(\"[]\")", shadowOf(webView).getLastLoadedUrl());

        ComponentName upiApp = new ComponentName("com.upi.app", "com.upi.app.PayActivity");
        shadowOf(checkout.getPackageManager()).addActivityIfNotPresent(upiApp).nonLocalizedLabel = "UPI App";
        IntentFilter upiLinks = new IntentFilter(Intent.ACTION_VIEW);
        upiLinks.addCategory(Intent.CATEGORY_DEFAULT);
        upiLinks.addDataScheme("upi");
        shadowOf(checkout.getPackageManager()).addIntentFilterForActivity(upiApp, upiLinks);
        post("{\"event\":\"GET_INSTALLED_UPI_APPS\",\"onResult\":\"showApps\"}");
        // The array text goes through JSONObject.quote, so the page function receives a string
        // rather than an object literal.
        assertEquals("javascript:showApps(" + JSONObject.quote("[{\"package\":\"com.upi.app\",\"name\":\"UPI App\"}]") + ")",
                shadowOf(webView).getLastLoadedUrl());
        // Listing apps reports nothing to the payment listener.
        assertTrue(results.isEmpty());
    }

    @Test
    public void upiPaymentStartsTheAppAndReturnsItsExtras() throws Exception {
        open(options(true));
        post("{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\",\"uri\":\"upi://pay?pa=shop@upi\",\"package\":\"com.upi.app\"}");
        // MAKE_UPI_PAYMENT starts an activity for result: ACTION_VIEW on the given uri, limited to
        // the given package, with request code ON_UPI_ACTIVITY_RESULT.
        ShadowActivity.IntentForResult upiPayment = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(Checkout.ON_UPI_ACTIVITY_RESULT, upiPayment.requestCode);
        assertEquals(Intent.ACTION_VIEW, upiPayment.intent.getAction());
        assertEquals("upi://pay?pa=shop@upi", upiPayment.intent.getDataString());
        assertEquals("com.upi.app", upiPayment.intent.getPackage());

        // The returned extras are turned into a JSON object, e.g. {"Status":"SUCCESS"}, and handed
        // quoted to the onResult function.
        shadowOf(checkout).receiveResult(upiPayment.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:paid(" + JSONObject.quote("{\"Status\":\"SUCCESS\"}") + ")", shadowOf(webView).getLastLoadedUrl());

        post("{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\",\"uri\":\"upi://pay\"}");
        // Without a package field the Intent names no package, and nothing is reported.
        assertNull(shadowOf(checkout).getNextStartedActivityForResult().intent.getPackage());
        assertTrue(results.isEmpty());

        post("{\"event\":\"MAKE_UPI_PAYMENT\",\"uri\":\"upi://pay\"}");
        // A missing onResult produces exactly one error report.
        assertEquals(1, results.size());
        assertTrue(results.get(0).startsWith("ERROR: "));

        post("{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\",\"uri\":\"https://shop.test/\"}");
        // A non-upi uri is also reported as an error, as the second entry.
        assertTrue(results.get(1).startsWith("ERROR: "));
    }

    @Test
    public void backKeyAsksBeforeCancelling() throws Exception {
        open(options(true));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // onKey returns true, so the back key is consumed and the confirmation dialog appears
        // instead.
        assertTrue(checkout.onBackPressed.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        // Choosing "No" leaves the payment open and reports nothing.
        assertFalse(checkout.isFinishing());

        checkout.onBackPressed.onKey(webView, KeyEvent.KEYCODE_BACK, back);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("BOUNCED: Transaction canceled by user."), results);
        // Choosing "Yes" reports BOUNCED with the cancel text and finishes the activity.
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() throws Exception {
        open(options(true));
        ProgressBar progressBar = checkout.findViewById(R.id.progressBar);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, URL);
        // The bar shows from load start until load finish.
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void geolocationPromptIsGranted() throws Exception {
        open(options(true));
        List<Object> granted = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://pay.test",
                (origin, allow, retain) -> granted.addAll(List.of(origin, allow, retain)));
        // The prompt is answered for the same origin with allow true and retain false.
        assertEquals(List.of("https://pay.test", true, false), granted);
    }
}
