package com.sollenex.webinterface.utills;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Asks to confirm cancelling the payment; the positive button calls the listener
     */
    public static void showDialog(Activity activity, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to cancel the payment?")
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", null)
                .show();
    }
}
