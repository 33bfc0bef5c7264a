/*
 * Saves an artifact to the destination Uri through the api, passing the application context
 * instead of the caller's context.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import android.net.Uri

internal suspend fun HengjianViewModel.saveArtifactTo(context: Context, artifact: HengjianArtifact, destination: Uri) {
    api.saveArtifact(context.applicationContext, artifact, destination)
}
