/*
 * Starts the app's single screen: creates the notification channel, then shows the app bound to
 * the view model's collected state.
 */
package cn.daltelix.hengjian.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.daltelix.hengjian.android.ui.theme.HengjianTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel is created before any content is set.
        EmailNotificationScheduler.createChannel(applicationContext)
        setContent {
            HengjianTheme {
                val viewModel: HengjianViewModel =
                    viewModel(factory = remember { HengjianViewModel.factory(applicationContext) })
                val state by viewModel.state.collectAsState()
                HengjianApp(state = state, viewModel = viewModel)
            }
        }
    }
}
