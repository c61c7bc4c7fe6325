/*
 * The host's part of the README's start command: under Robolectric it points the hub URL setting at
 * the hub given as -Dhub, launches MainActivity, waits for the hub's catalog on the home screen and
 * saves a screenshot of it as target/home.png. Run only by name (-Dtest=StartHost).
 */
package app.videolive

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartHost {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        testApp().prefs.hubUrl = System.getProperty("hub") ?: error("Give the hub's URL as -Dhub=http://127.0.0.1:PORT")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(20_000) { testApp().repo.catalog.value.name != "Seed" }
            rule.waitUntil(5_000) { rule.onAllNodesWithText(testApp().repo.catalog.value.collections.first().title["en"]!!).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity {
                val view = it.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                File("target/home.png").outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("Home screen on ${testApp().repo.catalog.value.name}: target/home.png")
            }
        }
    }
}
