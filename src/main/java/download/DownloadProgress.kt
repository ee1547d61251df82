/*
 * Packs one download's url, numeric state code and progress percentage into a map keyed by field
 * name.
 */
package download

internal class DownloadProgress(
        private val url: String,
        private val state: DownloadState,
        private val progress: Double
) {

    fun toMap(): HashMap<String, Any> {
        return hashMapOf(
                "url" to url,
                "state" to state.code,
                "progress" to progress
        )
    }
}
