package app.client.core.util

object PathUtil {
    // The app's folder under Android/data (its cache folder when cache is true), ending with /
    fun getAndroiddatapath(cache: Boolean): String {
        val dir = if (cache) AppManager.app.externalCacheDir else AppManager.app.getExternalFilesDir(null)
        // Throws when external storage is unavailable, since the directory is then null.
        return dir!!.absolutePath + "/"
    }
}
