package com.hjq.permissions;

import java.util.List;

/**
 * Stand-in for the XXPermissions library's callback (no registry here serves it): see XXPermissions.
 */
public interface OnPermissionCallback {

    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
