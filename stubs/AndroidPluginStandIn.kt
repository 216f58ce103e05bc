/*
 * Stand-in for the part of the Android Gradle plugin that this plugin uses; it is not AGP and does
 * nothing else of it. On AGP's own types it adds the `android` AppExtension (a Mockito mock) with
 * its application variants, and per variant a `process<Variant>Resources` task that makes the
 * variant's R.jar with Debian's aapt and javac, and a plain `compile<Variant>Kotlin` SourceTask.
 */
package stubs

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.internal.core.InternalBaseVariant
import com.android.builder.model.BuildType
import org.gradle.api.Project
import org.gradle.api.tasks.SourceTask
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import java.io.File

object AndroidPluginStandIn {
    /** Applies the stand-in to [project]: [variants] maps each variant's name to its flavor's and build type's applicationIdSuffix. */
    fun apply(project: Project, applicationId: String, variants: Map<String, Pair<String?, String?>>) {
        val variantSet = project.objects.domainObjectSet(ApplicationVariant::class.java)
        val android = mock(AppExtension::class.java)
        `when`(android.applicationVariants).thenReturn(variantSet)
        project.extensions.add(AppExtension::class.java, "android", android)
        variants.forEach { (name, suffixes) ->
            val inlineName = name.capitalize()
            project.task("process${inlineName}Resources").doLast { makeRJar(project, name) }
            // This task has no actions, so it only gathers sources and never compiles them, unlike
            // the Kotlin plugin's compile task.
            project.tasks.create("compile${inlineName}Kotlin", SourceTask::class.java)
            val flavor = mock(InternalBaseVariant.MergedFlavor::class.java)
            `when`(flavor.applicationIdSuffix).thenReturn(suffixes.first)
            val buildType = mock(BuildType::class.java)
            `when`(buildType.applicationIdSuffix).thenReturn(suffixes.second)
            val variant = mock(ApplicationVariant::class.java)
            `when`(variant.name).thenReturn(name)
            `when`(variant.applicationId).thenReturn(applicationId + (suffixes.first ?: "") + (suffixes.second ?: ""))
            `when`(variant.mergedFlavor).thenReturn(flavor)
            `when`(variant.buildType).thenReturn(buildType)
            variantSet.add(variant)
        }
    }

    private fun makeRJar(project: Project, variantName: String) {
        val work = File(project.buildDir, "stand-in/$variantName").apply { deleteRecursively() }
        val sources = File(work, "r").apply { mkdirs() }
        val classes = File(work, "classes")
        project.exec {
            it.commandLine("aapt", "package", "-f", "-m", "-J", sources,
                    "-M", project.file("src/main/AndroidManifest.xml"), "-S", project.file("src/main/res"))
        }
        val javaFiles = sources.walk().filter { it.name.endsWith(".java") }.map { it.path }.toList()
        runTool("javac", "--release", "8", "-d", classes.path, *javaFiles.toTypedArray())
        val rJar = File(project.buildDir, "intermediates/compile_and_runtime_not_namespaced_r_class_jar/$variantName/R.jar")
        rJar.parentFile.mkdirs()
        runTool("jar", "cf", rJar.path, "-C", classes.path, ".")
    }

    private fun runTool(name: String, vararg args: String) {
        val exitCode = java.util.spi.ToolProvider.findFirst(name).get().run(System.out, System.err, *args)
        check(exitCode == 0) { "$name failed with exit code $exitCode" }
    }
}
