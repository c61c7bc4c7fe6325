/*
 * The launcher activity: the home screen on the catalog, a Browse page or the settings, in the
 * app's dark theme. Back goes home. Coming back from the player redraws the home, so its recent
 * shelf and resume lines are current.
 */
package app.videolive

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import app.videolive.ui.BrowsePage
import app.videolive.ui.HomeScreen
import app.videolive.ui.Page
import app.videolive.ui.PostGetTheme
import app.videolive.ui.SettingsScreen

class MainActivity : ComponentActivity() {
    private var resumed by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PostGetTheme {
                var page by remember { mutableStateOf<Page?>(null) }
                // null: closed; true: opened at the linking part.
                var settings by remember { mutableStateOf<Boolean?>(null) }
                val home = { page = null; settings = null }
                val openSettings = { linking: Boolean -> page = null; settings = linking }
                when {
                    settings != null -> {
                        BackHandler(onBack = home)
                        SettingsScreen(app, settings!!, home)
                    }
                    page != null -> BrowsePage(page!!, app, home) { openSettings(true) }
                    else -> HomeScreen(app, resumed, { page = it }, openSettings)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        resumed++
    }
}
