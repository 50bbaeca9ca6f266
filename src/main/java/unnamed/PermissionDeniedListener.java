/*
 * Receives granted permissions with an all-granted flag, and denied ones with a never-ask flag.
 */
package unnamed;

import java.util.List;

/**
 * 权限申请结果
 */
public interface PermissionDeniedListener {
    void onGranted(List<String> permissions, boolean allGranted);

    void onDenied(List<String> permissions, boolean neverAsk);
}
