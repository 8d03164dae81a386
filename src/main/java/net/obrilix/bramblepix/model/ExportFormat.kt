/*
 * Describes export formats by label, file extension, MIME type and alpha support.
 */
package net.obrilix.bramblepix.model

enum class ExportFormat(
    val label: String,
    val extension: String,
    val mimeType: String,
    val supportsAlpha: Boolean
) {
    PNG("PNG", "png", "image/png", true),
    /**
     * JPEG is the only format with supportsAlpha set to false.
     */
    JPEG("JPEG", "jpg", "image/jpeg", false),
    WEBP("WEBP", "webp", "image/webp", true)
}
