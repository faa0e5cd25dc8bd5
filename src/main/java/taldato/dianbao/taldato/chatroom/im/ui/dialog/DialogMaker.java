package taldato.dianbao.taldato.chatroom.im.ui.dialog;

import android.app.ProgressDialog;

/**
 * The one progress dialog the app shows at a time.
 */
public class DialogMaker {
    private static ProgressDialog progressDialog;

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }
}
