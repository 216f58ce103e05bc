/*
 * These tests call StringsCodeGenerator directly, with no Gradle project. The generator is given a
 * config of string and plurals names, and it writes AppStrings.java under the package's folder in
 * a temporary directory.
 */
package uk.co.valnonix.stringgenerator

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class StringsCodeGeneratorTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `getter names follow the naming rule, the first resource of a name wins and plurals take a quantity`() {
        // Both _home_title_ and homeTitle map to getHomeTitle, and only the first one listed is
        // referenced. step_2 keeps its underscore as getStep_2.
        val config = StringCodeGeneratorConfig(listOf("_home_title_", "step_2", "homeTitle"), listOf("item_count"))
        StringsCodeGenerator().buildStringsRepository(config, "com.example", dir.path)

        val text = File(dir, "com/example/AppStrings.java").readText()
        assertTrue(text.contains("public String getHomeTitle(Object... args)"))
        assertTrue(text.contains("R.string._home_title_"))
        assertFalse(text.contains("R.string.homeTitle"))
        assertTrue(text.contains("public String getStep_2(Object... args)"))
        assertTrue(text.contains("public String getItemCount(int quantity, Object... args)"))
    }
}
