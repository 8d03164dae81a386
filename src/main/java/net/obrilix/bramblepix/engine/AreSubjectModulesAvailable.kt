/*
 * Asks the install client whether the segmenter's modules are present and suspends on the task for
 * the availability response; a failed task throws from await.
 */
package net.obrilix.bramblepix.engine

import com.google.android.gms.common.moduleinstall.ModuleAvailabilityResponse
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import kotlinx.coroutines.tasks.await

private suspend fun areSubjectModulesAvailable(
    client: ModuleInstallClient,
    segmenter: SubjectSegmenter
): ModuleAvailabilityResponse = client.areModulesAvailable(segmenter).await()
