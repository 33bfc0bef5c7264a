/*
 * Describes a server-side file attached to a message; only previewUrl may be null.
 */
package cn.daltelix.hengjian.android

data class HengjianArtifact(
    val id: String,
    val kind: String,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
    val status: String,
    val downloadUrl: String,
    val previewUrl: String?,
)
