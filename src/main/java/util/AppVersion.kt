package util

import android.content.Context

/** The installed app's version code, as the update check compares it. */
fun appVersionCode(context: Context): Long =
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
