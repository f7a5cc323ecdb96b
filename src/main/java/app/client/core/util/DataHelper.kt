package app.client.core.util

import android.content.Context
import android.content.pm.PackageManager

object DataHelper {
    // The application meta-data value of key in the manifest, such as the bundled page's H5_VERSION
    fun getData(ctx: Context, key: String): String? {
        val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
        // Null when the manifest has no meta-data or no such key; a non-string value comes back
        // through toString.
        return info.metaData?.get(key)?.toString()
    }
}
