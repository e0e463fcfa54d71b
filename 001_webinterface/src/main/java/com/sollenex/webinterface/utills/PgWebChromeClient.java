/*
 * Grants geolocation to every requesting origin immediately, without remembering the choice
 * (retain is false).
 */
package com.sollenex.webinterface.utills;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

public class PgWebChromeClient extends WebChromeClient {


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin,true,false);
    }
}
