/*
 * Suspends until the subject segmenter's on-demand module is installed. It resolves true when the
 * install completes or the module is already present, and false when the install fails or is
 * canceled. Download progress is turned into status strings along the way. Every terminal path
 * unregisters the listener, including coroutine cancellation. Each resume is guarded by isActive,
 * so only the first outcome counts.
 */
package net.obrilix.bramblepix.engine

import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun installSubjectModule(
    segmenter: SubjectSegmenter,
    client: ModuleInstallClient,
    onStatusUpdate: (String) -> Unit
): Boolean = suspendCancellableCoroutine { cont ->
    val listener = object : InstallStatusListener {
        override fun onInstallStatusUpdated(update: ModuleInstallStatusUpdate) {
            val progressInfo = update.progressInfo
            if (progressInfo != null && progressInfo.totalBytesToDownload > 0) {
                // Integer percent: for example, 50 of 200 bytes gives 25. It is capped at 99, so
                // the message never reads 100% before the install state reports completion.
                val progress = (progressInfo.bytesDownloaded * 100L / progressInfo.totalBytesToDownload).toInt()
                    .coerceIn(0, 99)
                onStatusUpdate("Downloading AI model ($progress%)…")
            }
            when (update.installState) {
                ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> {
                    client.unregisterListener(this)
                    if (cont.isActive) cont.resume(true)
                }
                ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> {
                    client.unregisterListener(this)
                    if (cont.isActive) cont.resume(false)
                }
                else -> {}
            }
        }
    }
    val request = ModuleInstallRequest.newBuilder()
        .addApi(segmenter)
        .setListener(listener)
        .build()
    client.installModules(request)
        .addOnSuccessListener { response ->
            if (response.areModulesAlreadyInstalled()) {
                client.unregisterListener(listener)
                if (cont.isActive) cont.resume(true)
            }
        }
        .addOnFailureListener {
            client.unregisterListener(listener)
            if (cont.isActive) cont.resume(false)
        }
    cont.invokeOnCancellation { client.unregisterListener(listener) }
}
