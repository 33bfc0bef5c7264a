/*
 * Delegates to api.downloadArtifact, passing the application context instead of the caller's
 * context.
 */
package cn.daltelix.hengjian.android

import android.content.Context

import java.io.File

internal suspend fun HengjianViewModel.downloadArtifactFile(
    context: Context,
    artifact: HengjianArtifact
): File {
    return api.downloadArtifact(context.applicationContext, artifact)
}
