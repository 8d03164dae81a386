/*
 * Lists the segmentation engines, each with a short user-facing badge label.
 */
package net.obrilix.bramblepix.model

enum class SegmentationEngineType(val badge: String) {
    MLKIT_SUBJECT("AI Subject"),
    MLKIT_SELFIE("AI Portrait"),
    STUDIO_MATTING("Studio Matting")
}
