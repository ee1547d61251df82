/*
 * Streams the HTTP response at a URL into a file named fileName inside folderSave, reporting
 * percentage progress and a final success flag through suspend callbacks. download() performs the
 * whole blocking transfer in the calling coroutine. cancel() disconnects the connection and sets a
 * flag that the read loop checks after each chunk. Tasks are equal when their URLs match, so a
 * hash set holds one task per URL.
 */
package download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class DownloadTask(
        private val url: String,
        private val folderSave: String,
        private val fileName: String,
        private val progress: suspend (Double) -> Unit,
        private val result: suspend (success: Boolean, url: String) -> Unit
) {

    private var connection: HttpURLConnection? = null
    /**
     * Once this is set, the read loop stops and no success result is reported.
     */
    private var cancelled = false

    fun cancel() {
        connection?.disconnect()
        cancelled = true
    }

    suspend fun download() {
        val file = File(folderSave, fileName)
        if (!file.exists()) {
            file.createNewFile()
        } else {
            file.delete()
        }
        var output: OutputStream? = null
        var input: InputStream? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection?.connect()
            // Any status other than 200 deletes the file and reports failure without reading the
            // body.
            if (connection?.responseCode != HttpURLConnection.HTTP_OK) {
                file.delete()
                result.invoke(false, url)
                return
            }
            // This is -1 when the server sends no length, which disables progress reporting below.
            val contentLength = connection?.contentLength ?: 0
            input = connection?.inputStream
            output = FileOutputStream(file)
            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            var lastProgress = System.currentTimeMillis()
            while (true) {
                count = input!!.read(data)
                if (count != -1 && !cancelled) {
                    total += count.toLong()
                    // Report progress at most every 200 ms
                    if (contentLength > 0 && System.currentTimeMillis() - lastProgress >= 200) {
                        lastProgress = System.currentTimeMillis()
                        // Percentage of bytes received: for example, 1024 of 4096 bytes gives
                        // 25.0.
                        val prog = ((total * 100).toDouble() / contentLength.toDouble())
                        progress.invoke(prog)
                    }
                    output.write(data, 0, count)
                } else {
                    break
                }
            }
            output.close()
            input.close()

            connection?.disconnect()
            if (!cancelled) {
                result.invoke(true, url)
            }
        } catch (e: Exception) {
            try {
                output?.close()
                input?.close()
                file.delete()
            } catch (e: IOException) { }

            connection?.disconnect()
            result.invoke(false, url)
        }
    }

    fun getUrl() = url

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DownloadTask

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }


}
