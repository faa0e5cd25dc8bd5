/*
 * Checks a fragment's permissions and reports the outcome by reflectively calling the fragment's
 * public methods annotated for it whose value equals the request code. Build it with with(),
 * addRequestCode() and permissions(), then call request(). If everything is already granted, the
 * granted method runs at once; otherwise only the missing permissions are asked for. The fragment
 * must pass its onRequestPermissionsResult to the static method of the same name, which picks the
 * outcome.
 */
package taldato.dianbao.taldato.chatroom.permission;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionDenied;
import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionGranted;
import taldato.dianbao.taldato.chatroom.permission.annotation.OnMPermissionNeverAskAgain;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks a fragment's permissions and calls its method marked for the outcome: granted, denied, or denied for good.
 */
public class MPermission {
    private final Fragment fragment;
    /**
     * This stays 0 if addRequestCode is never called, and annotation values are matched against
     * it.
     */
    private int requestCode;
    /**
     * request() iterates this array, so permissions() must be called first.
     */
    private String[] permissions;

    private MPermission(Fragment fragment) {
        this.fragment = fragment;
    }

    public static MPermission with(Fragment fragment) {
        return new MPermission(fragment);
    }

    public MPermission addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public MPermission permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        List<String> denied = getDeniedPermissions(fragment, permissions);
        if (denied.isEmpty())
            call(fragment, OnMPermissionGranted.class, requestCode);
        else
            fragment.requestPermissions(denied.toArray(new String[denied.size()]), requestCode);
    }

    /**
     * grantResults is not read; the outcome comes from checking the permissions again.
     */
    public static void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        // One denied permission whose rationale would not be shown makes the outcome
        // never-ask-again, even when the others are only denied.
        if (getDeniedPermissions(fragment, permissions).isEmpty())
            call(fragment, OnMPermissionGranted.class, requestCode);
        else if (getNeverAskAgainPermissions(fragment, permissions).isEmpty())
            call(fragment, OnMPermissionDenied.class, requestCode);
        else
            call(fragment, OnMPermissionNeverAskAgain.class, requestCode);
    }

    public static List<String> getDeniedPermissions(Fragment fragment, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED)
                denied.add(permission);
        return denied;
    }

    // denied ones the system will still ask for
    public static List<String> getDeniedPermissionsWithoutNeverAskAgain(Fragment fragment, String[] permissions) {
        List<String> denied = getDeniedPermissions(fragment, permissions);
        denied.removeAll(getNeverAskAgainPermissions(fragment, permissions));
        return denied;
    }

    /**
     * A permission counts as denied for good when it is denied and
     * shouldShowRequestPermissionRationale is false. Android also gives false before the first
     * request, so such a permission lands here too.
     */
    public static List<String> getNeverAskAgainPermissions(Fragment fragment, String[] permissions) {
        List<String> never = new ArrayList<>();
        for (String permission : getDeniedPermissions(fragment, permissions))
            if (!fragment.shouldShowRequestPermissionRationale(permission))
                never.add(permission);
        return never;
    }

    /**
     * Only public methods (getMethods) are seen, and each is invoked with no arguments. Every
     * method whose annotation value matches runs, in no set order.
     */
    private static void call(Object target, Class<? extends Annotation> outcome, int requestCode) {
        try {
            for (Method method : target.getClass().getMethods()) {
                Annotation annotation = method.getAnnotation(outcome);
                if (annotation != null && (Integer) outcome.getMethod("value").invoke(annotation) == requestCode)
                    method.invoke(target);
            }
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside a callback arrives wrapped here as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
