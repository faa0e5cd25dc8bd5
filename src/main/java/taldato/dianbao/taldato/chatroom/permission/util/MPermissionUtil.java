/*
 * Joins permission names with commas: [A, B] gives "A,B", and null gives an empty string.
 */
package taldato.dianbao.taldato.chatroom.permission.util;

import android.text.TextUtils;

import java.util.List;

public class MPermissionUtil {
    public static String toString(List<String> permissions) {
        return permissions == null ? "" : TextUtils.join(",", permissions);
    }
}
