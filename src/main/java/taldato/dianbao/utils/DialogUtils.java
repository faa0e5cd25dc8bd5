/*
 * Shows an alert with a title, a message and an OK button that only closes it; nothing is
 * returned.
 */
package taldato.dianbao.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;

public class DialogUtils {
    public static void ShowAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
