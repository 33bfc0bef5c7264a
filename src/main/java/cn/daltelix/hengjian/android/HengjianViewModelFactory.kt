/*
 * Builds HengjianViewModel instances whose API client uses the configured base URL, an encrypted
 * session store and a user agent taken from the installed app version.
 */
package cn.daltelix.hengjian.android

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

internal class HengjianViewModelFactory(
    private val context: Context,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requesting an unrelated ViewModel class throws IllegalArgumentException.
        require(modelClass.isAssignableFrom(HengjianViewModel::class.java))
        val appContext = context.applicationContext!!
        val versionInfo = installedAppVersion(appContext)
        val api = HengjianApiClient(
            baseUrl = configuredBaseUrl(),
            sessionStore = EncryptedSessionStore(appContext),
            userAgent = versionInfo.userAgent,
        )
        return HengjianViewModel(api) as T
    }
}
