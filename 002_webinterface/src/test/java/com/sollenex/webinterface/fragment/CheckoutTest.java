/*
 * Tests the Checkout activity through Checkout.open, which takes no page URL here. Opening asks
 * for location permission unless it is already granted. Pages may open child windows through
 * onCreateWindow. Each window gets its own bridge, is stacked in the main WebView's parent frame
 * and is tracked in getWebviewList. UPI results go back to the window that asked for them, and a
 * child closes on CLOSE_CHILD_WINDOW or onCloseWindow. Listener callbacks are stored as text so
 * every test can compare the exact sequence.
 */
package com.sollenex.webinterface.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollenex.webinterface.R;
import com.sollenex.webinterface.callbacks.PaymentResultListener;
import com.sollenex.webinterface.utills.PermissionUtils;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class CheckoutTest {

    private final List<String> results = new ArrayList<>();
    /**
     * Success is recorded as "success <paymentId>" and errors as "<code>: <description>".
     */
    private final PaymentResultListener listener = new PaymentResultListener() {
        @Override
        public void onPaymentSuccess(String paymentId) {
            results.add("success " + paymentId);
        }

        @Override
        public void onPaymentError(String code, String description) {
            results.add(code + ": " + description);
        }
    };
    private Checkout checkout;
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * No cvv or vaultId here. The theme is required: missingThemeIsInvalid removes it and expects
     * an error.
     */
    private JSONObject options() throws JSONException {
        return new JSONObject().put("appaccesstoken", "access token").put("appidtoken", "id&1").put("intentid", "in-1")
                .put("theme", new JSONObject().put("brandColor", "#FF0000").put("bodyBgColor", "#FFFFFF")
                        .put("bodyTextColor", "#000000").put("headingText", "Pay"));
    }

    /** As a merchant app: Checkout.open, then the activity it starts. */
    private void open(JSONObject options) {
        Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
        Checkout.open(merchant, listener, options);
        checkout = Robolectric.buildActivity(Checkout.class, shadowOf(merchant).getNextStartedActivity()).setup().get();
        webView = checkout.findViewById(R.id.mWebView);
        progressBar = checkout.findViewById(R.id.progressBar);
    }

    /** The JS bridge registered on this WebView. */
    private PaymentWebViewInterface bridge(WebView page) {
        // Every window, child windows included, has its own bridge object, captured by that
        // WebView's shadow.
        return (PaymentWebViewInterface) ((ShadowPostingWebView) Shadow.extract(page)).bridge;
    }

    /** The page in this WebView posts a message to its JS bridge. */
    private void post(WebView page, String message) {
        bridge(page).postMessage(message);
        // The looper is drained so that main-thread work posted by the bridge has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        // The dialog's click effects are posted too, so the looper is drained after the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPostsOptionsAndAsksForLocation() throws Exception {
        open(options());
        ShadowPostingWebView page = Shadow.extract(webView);
        // Only the scheme is checked, so the test does not depend on the exact page address.
        assertTrue(page.postedUrl.startsWith("https://"));
        // Unlike the other form, this body has no cvv or vaultId fields.
        assertEquals("appaccesstoken=access+token&appidtoken=id%261&intentid=in-1"
                + "&brandColor=%23FF0000&bodyBgColor=%23FFFFFF&bodyTextColor=%23000000&headingText=Pay", page.postedData);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN),
                progressBar.getIndeterminateDrawable().getCurrent().getColorFilter());
        // Location is requested on open while it is not yet granted.
        assertArrayEquals(PermissionUtils.LOCATION_PERMISSIONS, shadowOf(checkout).getLastRequestedPermission().requestedPermissions);

        shadowOf(checkout.getApplication()).grantPermissions(PermissionUtils.LOCATION_PERMISSIONS);
        open(options());
        // After the grant, a freshly opened Checkout requests nothing, so the new activity has no
        // request recorded.
        assertNull("granted already", shadowOf(checkout).getLastRequestedPermission());
        assertTrue(results.isEmpty());
    }

    @Test
    public void missingThemeIsInvalid() throws Exception {
        JSONObject options = options();
        options.remove("theme");
        open(options);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR: Invalid options supplied."), results);
        // A missing theme both reports an error and finishes the activity.
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void returnUrlEndsCheckoutWithItsPaymentId() throws Exception {
        open(options());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String returned = "https://shop.test/done?status=SUCCESS&paymentId=pay_1";
        client.onPageStarted(webView, returned, null);
        assertTrue("no return URL stored yet", results.isEmpty());

        // The stored URL has order=7 and the loaded one has other query values, yet they match
        // because only the part before '?' counts.
        post(webView, "{\"event\":\"INIT_RET_URL\",\"data\":{\"ret_url\":\"https://shop.test/done?order=7\"}}");
        client.onPageStarted(webView, returned, null);
        assertEquals(List.of("success pay_1"), results);
        assertTrue(checkout.isFinishing());

        post(webView, "{\"event\":\"INIT_RET_URL\",\"data\":{}}");
        // Even after the finish, a ret_url-less INIT_RET_URL is still reported, as the second
        // entry.
        assertEquals("ERROR: Return URL not found", results.get(1));
    }

    @Test
    public void pageErrorsReachTheListener() throws Exception {
        open(options());
        post(webView, "{\"event\":\"SEND_ERROR\",\"data\":{\"status_code\":\"FAILED\",\"error_msg\":\"Card declined\"}}");
        post(webView, "{\"event\":\"SEND_ERROR\",\"data\":{\"status_code\":\"FAILED\"}}");
        // A missing error_msg falls back to the generic text. Both errors are recorded, in order.
        assertEquals(List.of("FAILED: Card declined", "ERROR: An error has been occurred"), results);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void installedUpiAppsGoToThePageFunction() throws Exception {
        open(options());
        ComponentName upiApp = new ComponentName("com.upi.app", "com.upi.app.PayActivity");
        // Registers an ACTION_VIEW handler for the upi scheme, labelled "UPI App", so the lookup
        // finds it.
        shadowOf(checkout.getPackageManager()).addActivityIfNotPresent(upiApp).nonLocalizedLabel = "UPI App";
        IntentFilter upiLinks = new IntentFilter(Intent.ACTION_VIEW);
        upiLinks.addCategory(Intent.CATEGORY_DEFAULT);
        upiLinks.addDataScheme("upi");
        shadowOf(checkout.getPackageManager()).addIntentFilterForActivity(upiApp, upiLinks);
        post(webView, "{\"event\":\"GET_INSTALLED_UPI_APPS\",\"onResult\":\"showApps\"}");
        // The array arrives as a quoted string argument of the named page function.
        assertEquals("javascript:showApps(" + JSONObject.quote("[{\"package\":\"com.upi.app\",\"name\":\"UPI App\"}]") + ")",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void upiPaymentStartsTheAppAndReturnsItsExtras() throws Exception {
        open(options());
        post(webView, "{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\",\"uri\":\"upi://pay?pa=shop@upi\",\"package\":\"com.upi.app\"}");
        ShadowActivity.IntentForResult upiPayment = shadowOf(checkout).getNextStartedActivityForResult();
        // The payment starts an activity for result with code ON_UPI_ACTIVITY_RESULT, on the given
        // uri and limited to the given package.
        assertEquals(Checkout.ON_UPI_ACTIVITY_RESULT, upiPayment.requestCode);
        assertEquals("upi://pay?pa=shop@upi", upiPayment.intent.getDataString());
        assertEquals("com.upi.app", upiPayment.intent.getPackage());

        shadowOf(checkout).receiveResult(upiPayment.intent, Activity.RESULT_OK, new Intent().putExtra("Status", "SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        // The result extras become a JSON object passed quoted to onResult.
        assertEquals("javascript:paid(" + JSONObject.quote("{\"Status\":\"SUCCESS\"}") + ")", shadowOf(webView).getLastLoadedUrl());

        WebView child = openChildWindow(webView);
        post(child, "{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"childPaid\",\"uri\":\"upi://pay\"}");
        shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // A payment asked for by a child window is answered in that child, not the main WebView.
        // An empty result arrives as "{}".
        assertEquals("javascript:childPaid(" + JSONObject.quote("{}") + ")", shadowOf(child).getLastLoadedUrl());

        post(webView, "{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\"}");
        // A missing uri is reported as an error, the first entry.
        assertTrue(results.get(0).startsWith("ERROR: "));
        post(webView, "{\"event\":\"MAKE_UPI_PAYMENT\",\"onResult\":\"paid\",\"uri\":\"https://shop.test/\"}");
        // A non-upi uri is the second error.
        assertTrue(results.get(1).startsWith("ERROR: "));
    }

    @Test
    public void backKeyAsksBeforeCancelling() throws Exception {
        open(options());
        checkout.onBackPressed.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog reports BOUNCED and finishes the activity.
        assertEquals(List.of("BOUNCED: Transaction canceled by user."), results);
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void progressBarShowsWhileAPageLoads() throws Exception {
        open(options());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://pay.test/", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, "https://pay.test/");
        // The bar shows from load start until load finish.
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void geolocationPromptIsGranted() throws Exception {
        open(options());
        List<Object> granted = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://pay.test",
                (origin, allow, retain) -> granted.addAll(List.of(origin, allow, retain)));
        // The prompt is answered for the same origin, allowing it without retaining the choice.
        assertEquals(List.of("https://pay.test", true, false), granted);
    }

    /**
     * Plays a page asking for a new window. The transport travels in a Message, onCreateWindow
     * (not a dialog, user gesture) must return true, and it must put the new WebView into the
     * transport.
     */
    private WebView openChildWindow(WebView opener) {
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message created = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, created));
        return transport.getWebView();
    }

    @Test
    public void childWindowsStackOverTheirParentAndClose() throws Exception {
        open(options());
        WebSettings settings = webView.getSettings();
        // All four settings must be on. Multiple-window support is what makes WebView call
        // onCreateWindow at all.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.supportMultipleWindows() && settings.getJavaScriptCanOpenWindowsAutomatically());
        ViewGroup frame = (ViewGroup) webView.getParent();
        WebView child = openChildWindow(webView);
        // The child becomes the last child of the main WebView's frame, so it draws over its
        // parent.
        assertSame(child, frame.getChildAt(frame.getChildCount() - 1));

        shadowOf(child).getWebViewClient().onPageStarted(child, "https://bank.test/", null);
        // The child's client drives the same progress bar as the main page.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        shadowOf(child).getWebViewClient().onPageFinished(child, "https://bank.test/");
        assertEquals(View.GONE, progressBar.getVisibility());

        // View has no getter for its key listener, so the child's listener is read from View's
        // internal fields.
        View.OnKeyListener childBack = ReflectionHelpers.getField(ReflectionHelpers.getField(child, "mListenerInfo"), "mOnKeyListener");
        // A back key press in the child is consumed and raises the cancel dialog. "No" dismisses
        // it without ending anything.
        assertTrue(childBack.onKey(child, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        // The page's bridge calls arrive on a thread of their own
        FutureTask<Void> bridgeCall = new FutureTask<>(() -> bridge(child).postMessage("{\"event\":\"CLOSE_CHILD_WINDOW\"}"), null);
        new Thread(bridgeCall).start();
        bridgeCall.get();
        shadowOf(Looper.getMainLooper()).idle();
        String closeCall = shadowOf(webView).getLastLoadedUrl();
        // Closing a child calls the parent page's …CloseChildWindow() function and removes the
        // child from the frame.
        assertTrue(closeCall, closeCall.startsWith("javascript:") && closeCall.endsWith("CloseChildWindow()"));
        assertNull(child.getParent());

        WebView second = openChildWindow(webView);
        webView.loadUrl("https://pay.test/");
        post(second, "{\"event\":\"CLOSE_CHILD_WINDOW\"}");
        // After the parent has loaded another URL, closing a second child issues the same close
        // call again.
        assertEquals(closeCall, shadowOf(webView).getLastLoadedUrl());
        assertNull(second.getParent());

        WebView other = openChildWindow(webView);
        shadowOf(other).getWebChromeClient().onCloseWindow(other);
        assertNull(other.getParent());
        // onCloseWindow closes a child too. Once all children are gone, only the main WebView is
        // left in the list.
        assertEquals(List.of(webView), checkout.getWebviewList());
        assertTrue(results.isEmpty());
        // Opening and closing windows neither reports to the listener nor ends the checkout.
        assertFalse(checkout.isFinishing());
    }
}
