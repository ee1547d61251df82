/*
 * Numeric codes that tag a download's state in progress maps.
 */
package download

internal enum class DownloadState(val code: Int) {
    PROGRESS(1),
    DONE(2),
    ERROR(3);
}
