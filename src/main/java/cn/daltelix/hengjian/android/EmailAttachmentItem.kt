/*
 * Holds one attachment's id, file name, content type and byte size.
 */
package cn.daltelix.hengjian.android

data class EmailAttachmentItem(
    val id: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long
)
