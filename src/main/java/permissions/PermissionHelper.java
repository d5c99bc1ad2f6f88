package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests runtime permissions for the activity given to init and reports the outcome to a
 * listener. The activity hands its onRequestPermissionsResult on to this helper.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE = 4711;
    private static PermissionHelper instance;

    private Activity activity;
    private PermissionListener pendingListener;
    private boolean reporting;

    public interface PermissionListener {
        void onResult(PermissionResult result);

        void onRationale(PermissionToken token, String... deniedPermissions);
    }

    /** What a request ended with. */
    public class PermissionResult {
        private final List<String> denied;

        PermissionResult(List<String> denied) {
            this.denied = denied;
        }

        public boolean isGranted() {
            return denied.isEmpty();
        }

        /** True when the permission was refused for good (no rationale may be shown any more). */
        public boolean handleDenied(String permission) {
            return denied.contains(permission)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
    }

    /** Given with a rationale: asks for the permissions again, or ends the request as denied. */
    public class PermissionToken {
        private final PermissionListener listener;
        private final String[] permissions;

        PermissionToken(PermissionListener listener, String[] permissions) {
            this.listener = listener;
            this.permissions = permissions;
        }

        public void continuePermissionRequest() {
            ask(listener, permissions);
        }

        public void cancelPermissionRequest() {
            listener.onResult(new PermissionResult(Arrays.asList(permissions)));
        }
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void requestPermissions(PermissionListener listener, String... permissions) {
        // As with the permission library this helper stands for, a request made while a grant is
        // still being reported is dropped, so screens that ask on create and on resume load once.
        if (reporting) {
            return;
        }
        List<String> denied = new ArrayList<>();
        boolean rationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            reporting = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                reporting = false;
                listener.onResult(new PermissionResult(denied));
            });
        } else if (rationale) {
            String[] deniedPermissions = denied.toArray(new String[0]);
            listener.onRationale(new PermissionToken(listener, deniedPermissions), deniedPermissions);
        } else {
            ask(listener, denied.toArray(new String[0]));
        }
    }

    private void ask(PermissionListener listener, String[] permissions) {
        pendingListener = listener;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty arrays: the request was interrupted, and the listener still waits for its answer.
        if (requestCode != REQUEST_CODE || pendingListener == null || permissions.length == 0) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        PermissionListener listener = pendingListener;
        pendingListener = null;
        listener.onResult(new PermissionResult(denied));
    }

    public void showRationaleDialog(String title, String message, String button, PermissionToken token) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, (dialog, which) -> token.continuePermissionRequest())
                .setOnCancelListener(dialog -> token.cancelPermissionRequest())
                .show();
    }
}
