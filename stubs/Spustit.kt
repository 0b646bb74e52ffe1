/*
 * STAND-IN hostitele (stubs/): spuštění aplikace pod Robolectricem, jejím hostitelem. Spustí
 * HivoxServer s výchozími daty, nasměruje na něj kandidáty adres (vlastnost hivox.adresy),
 * otevře MainActivity a vypíše, co ukazuje obrazovka. README: mvn -q test -Dtest=Spustit
 */
package cz.bradator.messenger.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import cz.bradator.messenger.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Spustit {
    companion object {
        val server = HivoxServer().seed().start().also { System.setProperty("hivox.adresy", it.adresa) }

        /** Texty obrazovky shora dolů: popisky, obsah polí i tlačítek. */
        fun texty(uzel: SemanticsNode): List<String> =
            uzel.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(uzel.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
                uzel.children.flatMap { texty(it) }
    }

    @get:Rule val aplikace = createAndroidComposeRule<MainActivity>()

    @Test
    fun spustit() {
        aplikace.waitForIdle()
        println("Hivox běží proti ${server.adresa}; obrazovka:")
        texty(aplikace.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
    }
}
