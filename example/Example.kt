package example

import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import stubs.AndroidPluginStandIn
import java.io.File
import java.nio.file.Files

/**
 * Plays Gradle's part for the sample app in example/app: builds the project on a temporary copy,
 * applies the plugin by its id, evaluates it and runs each generate task after its dependencies.
 */
fun main() {
    val appDir = Files.createTempDirectory("example-app").toFile()
    // Works on a copy so build output and generated files land in the temporary folder and
    // example/app stays unchanged.
    File("example/app").copyRecursively(appDir)
    val project = ProjectBuilder.builder().withProjectDir(appDir).build()
    // debug has only the build-type suffix ".debug"; release has no suffixes.
    AndroidPluginStandIn.apply(project, "com.example.app", mapOf("debug" to Pair(null, ".debug"), "release" to Pair(null, null)))
    project.pluginManager.apply("uk.co.valnonix.stringgenerator")
    (project as ProjectInternal).evaluate()
    for (variant in listOf("debug", "release")) {
        runWithDependencies(project.tasks.getByName("generate${variant.capitalize()}Strings"))
        val generated = File(project.buildDir, "generated/source/stringrepository/$variant/com/example/app/AppStrings.java")
        println("== ${generated.relativeTo(appDir)}\n${generated.readText()}")
    }
    appDir.deleteRecursively()
}

/** Runs the actions of [task] after those of the tasks it depends on, as Gradle's task executor would. */
fun runWithDependencies(task: Task) {
    // Dependencies run first, depth first. Nothing records what has run, so a task reached twice
    // runs its actions twice.
    task.taskDependencies.getDependencies(task).forEach(::runWithDependencies)
    task.actions.forEach { it.execute(task) }
}
