/*
 * Builds a permission request through with() and permission(...). request either reports at once
 * when every permission is already held, or asks the system for the missing ones and reports after
 * the dialog. The result lists are rebuilt by rechecking every requested permission, not only
 * those that were asked for.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时权限：已授予时直接回调，否则向系统申请后回调
 */
public final class PermissionUtil {
    /**
     * Shared counter that makes each registry key unique: permission0, then permission1, and so
     * on.
     */
    private static int requestCount = 0;
    private final Context context;
    private final List<String> permissions = new ArrayList<>();

    private PermissionUtil(Context context) {
        this.context = context;
    }

    public static boolean isGranted(Context context, String permission) {
        return checkPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static PermissionUtil with(Context context) {
        return new PermissionUtil(context);
    }

    /**
     * Appends to the list, keeping duplicates as given.
     */
    public PermissionUtil permission(String... permission) {
        permissions.addAll(Arrays.asList(permission));
        return this;
    }

    public void request(final PermissionDeniedListener listener) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            listener.onGranted(permissions, true);
            return;
        }
        // The context must be a ComponentActivity so that its result registry can be reached.
        final ComponentActivity activity = (ComponentActivity) context;
        // One-element array so the callback can reach the launcher it belongs to.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        // Registering on the registry directly, without a lifecycle owner, means the launcher must
        // be unregistered by hand, which the callback does first.
        launcher[0] = activity.getActivityResultRegistry().register("permission" + requestCount++,
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher[0].unregister();
                    deliver(activity, listener);
                });
        // Only permissions not yet held are put to the user.
        launcher[0].launch(missing.toArray(new String[0]));
    }

    private void deliver(Activity activity, PermissionDeniedListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean neverAsk = false;
        for (String permission : permissions) {
            if (isGranted(context, permission)) {
                granted.add(permission);
            } else {
                denied.add(permission);
                // After a denial, a false rationale flag usually means the user chose not to be
                // asked again; one such permission is enough to make neverAsk true.
                neverAsk |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (denied.isEmpty()) {
            // Example: CAMERA and LOCATION both held gives onGranted with both permissions and
            // true.
            listener.onGranted(granted, true);
        } else {
            // Example: CAMERA held and LOCATION denied calls onGranted([CAMERA], false), then
            // onDenied([LOCATION], neverAsk).
            if (!granted.isEmpty()) {
                listener.onGranted(granted, false);
            }
            listener.onDenied(denied, neverAsk);
        }
    }
}
