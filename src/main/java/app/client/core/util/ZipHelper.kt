/*
 * Unpacks a zip file into a folder, creating folders as its entries need them.
 */
package app.client.core.util

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

class ZipHelper {
    // Extracts every entry of zip under dir; false when zip cannot be read
    fun unzip(zip: File, dir: String): Boolean {
        try {
            ZipFile(zip).use { zipFile ->
                for (entry in zipFile.entries()) {
                    val out = File(dir, entry.name)
                    if (entry.isDirectory) {
                        out.mkdirs()
                        continue
                    }
                    // Makes the parent folders for files whose zip has no directory entries for
                    // them.
                    out.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
            return true
        } catch (e: IOException) {
            // A file that isn't a zip, such as plain text, throws ZipException, which is an
            // IOException, so unzip gives false.
            LogUtil.d("ZipHelper", "unzip failed: $e")
            return false
        }
    }
}
