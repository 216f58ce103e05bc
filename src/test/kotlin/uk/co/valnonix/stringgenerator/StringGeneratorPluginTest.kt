package uk.co.valnonix.stringgenerator

import com.android.build.gradle.AppExtension
import example.runWithDependencies
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.SourceTask
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.mockito.Mockito.verify
import stubs.AndroidPluginStandIn
import java.io.File
import javax.tools.ToolProvider

class StringGeneratorPluginTest {
    @TempDir
    lateinit var dir: File

    /** An evaluated project on an app in [dir] with [resources] in its values folder, the plugin applied by its id. */
    private fun appProject(resources: String, android: Boolean = true): Project {
        File(dir, "src/main/AndroidManifest.xml").apply { parentFile.mkdirs() }.writeText("<manifest package=\"com.example.stringapp\"/>")
        File(dir, "src/main/res/values/values.xml").apply { parentFile.mkdirs() }.writeText("<resources>$resources</resources>")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        // The debug variant gets both suffixes, so its applicationId is
        // com.example.stringapp.free.debug. The generation test still expects the package
        // com.example.stringapp, the manifest's package.
        if (android) AndroidPluginStandIn.apply(project, "com.example.stringapp", mapOf("debug" to Pair(".free", ".debug"), "release" to Pair(null, null)))
        project.pluginManager.apply("uk.co.valnonix.stringgenerator")
        (project as ProjectInternal).evaluate()
        return project
    }

    @Test
    fun `applying wires a generate task per variant between resources and Kotlin compile`() {
        val project = appProject("")
        for (variant in project.extensions.getByType(AppExtension::class.java).applicationVariants) {
            val name = variant.name.capitalize()
            val generate = project.tasks.getByName("generate${name}Strings")
            assertTrue(generate.taskDependencies.getDependencies(generate).contains(project.tasks.getByName("process${name}Resources")))
            val compile = project.tasks.getByName("compile${name}Kotlin")
            assertTrue(compile.taskDependencies.getDependencies(compile).contains(generate))
            val outputDir = File(project.buildDir, "generated/source/stringrepository/${variant.name}")
            // Mockito fails this check unless the mock recorded a call with this exact task and
            // output folder.
            verify(variant).registerJavaGeneratingTask(generate, outputDir)
        }
    }

    @Test
    fun `a project without the android extension gets no generate task`() {
        assertNull(appProject("", android = false).tasks.findByName("generateDebugStrings"))
    }

    @Test
    fun `generating writes a compiling AppStrings with a getter per string and plurals`() {
        val project = appProject("""<string name="app_name">App</string>
            <plurals name="item_count"><item quantity="other">%d items</item></plurals>""")
        // processDebugResources runs first and builds the R.jar that the javac step below compiles
        // against.
        runWithDependencies(project.tasks.getByName("generateDebugStrings"))

        val generated = File(project.buildDir, "generated/source/stringrepository/debug/com/example/stringapp/AppStrings.java")
        val text = generated.readText()
        assertTrue(text.startsWith("package com.example.stringapp;"))
        // The resource name app_name becomes the getter getAppName. A plurals getter takes a
        // leading quantity argument.
        assertTrue(text.contains("public String getAppName(Object... args)"))
        assertTrue(text.contains("public String getItemCount(int quantity, Object... args)"))
        assertTrue((project.tasks.getByName("compileDebugKotlin") as SourceTask).source.contains(generated))

        val rJar = File(project.buildDir, "intermediates/compile_and_runtime_not_namespaced_r_class_jar/debug/R.jar")
        // This finds the jar on the test classpath that holds android.content.Context.
        val androidJar = File(android.content.Context::class.java.protectionDomain.codeSource.location.toURI())
        // Passing null streams makes javac use the standard input, output and error streams. An
        // exit code of 0 means the generated file compiled against R and android classes.
        val exitCode = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", "$rJar${File.pathSeparator}$androidJar", "-d", File(dir, "out").path, generated.path)
        assertEquals(0, exitCode)
    }

    @Test
    fun `an app with no string or plurals resource fails to generate`() {
        val project = appProject("""<color name="accent">#ff0000</color>""")
        // The exception reaches the test unwrapped because runWithDependencies calls task actions
        // directly, not through Gradle's executor.
        val error = assertThrows<IllegalArgumentException> { runWithDependencies(project.tasks.getByName("generateDebugStrings")) }
        assertTrue(error.message!!.startsWith("Could not locate any resources"))
    }
}
