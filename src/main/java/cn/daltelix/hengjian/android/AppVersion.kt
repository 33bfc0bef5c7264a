/*
 * Reads the running package's version name and code from PackageManager, using the call that fits
 * each API level. The name falls back to "unknown" when it is missing or blank.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

fun installedAppVersion(context: Context): AppVersionInfo {
    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0),
        )
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
    }
    // Before Android P only the int versionCode exists, so it is widened to Long.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo.longVersionCode
    } else {
        @Suppress("DEPRECATION")
        packageInfo.versionCode.toLong()
    }
    return AppVersionInfo(
        name = packageInfo.versionName?.takeIf(String::isNotBlank) ?: "unknown",
        code = code,
    )
}
