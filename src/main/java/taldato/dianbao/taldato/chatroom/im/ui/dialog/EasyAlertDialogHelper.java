/*
 * Builds an ok/cancel alert dialog whose two buttons call back into a listener the caller
 * supplies.
 */
package taldato.dianbao.taldato.chatroom.im.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class EasyAlertDialogHelper {
    /**
     * The caller's reaction to the two buttons, called from the dialog's click handlers.
     */
    public interface OnDialogActionListener {
        void doCancelAction();

        void doOkAction();
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). The listener must be
     * non-null because each button calls it. With cancelable true, a back press closes the dialog
     * without calling either method.
     */
    public static Dialog createOkCancelDiolag(Context context, CharSequence title, CharSequence message, CharSequence okStr,
                                              CharSequence cancelStr, boolean cancelable, final OnDialogActionListener listener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.doOkAction();
                    }
                })
                .setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.doCancelAction();
                    }
                }).create();
    }
}
