package app.update

/** One newer version described by the update site's version.json. */
class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: String,
    val mandatory: Boolean,
)
