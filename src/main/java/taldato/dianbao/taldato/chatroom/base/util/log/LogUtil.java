/*
 * Passes debug messages straight to Log.d under the given tag.
 */
package taldato.dianbao.taldato.chatroom.base.util.log;

import android.util.Log;

public class LogUtil {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
