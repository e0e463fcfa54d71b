package com.sollenex.webinterface.fragment;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records what ShadowWebView does not: the page posted to, and the JS bridge, whatever its name. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public String postedUrl;
    public String postedData;
    public Object bridge;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }

    @Override
    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridge = object;
    }
}
