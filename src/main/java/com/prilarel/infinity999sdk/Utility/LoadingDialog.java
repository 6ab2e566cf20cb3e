package com.prilarel.infinity999sdk.Utility;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner with a title and message that the player cannot cancel; the screen that shows it
 * dismisses it when its request ends.
 */
public class LoadingDialog {

    private ProgressDialog progressDialog;

    public LoadingDialog(Context context, String title, String message) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    public void show() {
        progressDialog.show();
    }

    public void dismiss() {
        progressDialog.dismiss();
    }
}
