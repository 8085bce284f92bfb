/*
 * Reports whether the host app's manifest requests a given permission, as read through
 * PackageManager.
 */
package com.ixleria.sdk.util

import android.content.Context
import android.content.pm.PackageManager

internal object SdkUtil {
  /**
   * Check if the client app has the given permission in AndroidManifest.xml
   */
  fun hasPermission(context: Context, permission: String): Boolean {
    try {
      val packageInfo = context.packageManager
        .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)

      // This checks only that the permission is requested, not that it was granted;
      // requestedPermissions is null when none are declared, so the result is false.
      packageInfo.requestedPermissions?.forEach {
        if (it == permission) {
          return true
        }
      }
    } catch (e: Exception) {
      // Any lookup failure is logged and treated as the permission being absent.
      SdkLogger.error("SdkUtil.hasPermission", "Error on getting permission", e)
    }
    return false
  }
}
