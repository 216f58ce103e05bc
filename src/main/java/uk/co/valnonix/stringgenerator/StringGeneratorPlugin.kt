package uk.co.valnonix.stringgenerator

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceTask
import org.objectweb.asm.ClassReader
import java.io.File
import java.util.zip.ZipFile

/**
 * The Gradle plugin that allows the generation of the code for Android String resources
 */
class StringGeneratorPlugin : Plugin<Project> {
    // Create the lazy generator of code to reduce creation of this object until needed
    private val codeGenerator: StringsCodeGenerator by lazy { StringsCodeGenerator() }

    /*
    Importantly, this plugin requires the AppExtension which means it should only be applied to Application modules of
    Android applications and not libraries
     */
    override fun apply(project: Project) {
        // afterEvaluate is necessary as we need to ensure that we go onto the configuration of the Android plugin to handle
        // the extra bits we need before configuring it
        project.afterEvaluate { proj ->
            // Here we gather the AppExtension to use for gathering all the variants of the Android code to build
            val appExtension = project.extensions.findByType(AppExtension::class.java)

            // If the Android application plugin is absent, findByType returns null and the plugin
            // silently does nothing.
            appExtension
                    // We only want to generate for the ApplicationVariants
                    ?.applicationVariants
                    // For each variant, create the tasks needed to generate string code and ensure the generated classes exist in the sourcepath
                    ?.all { variant -> setupTasksForVariant(proj, variant) }
        }
    }

    /**
     * Creates the required tasks per Android [variant]
     */
    internal fun setupTasksForVariant(project: Project, variant: ApplicationVariant) {
        /*
        Gather the Task that is there to generate the Android resource values
        */
        val androidGenerateResTask = project.tasks.getByName("process${getInlineName(variant)}Resources")
        /*
        Setup a String value called 'outputDir' that is created by joining the build directory as well as the directory
        that all included generated sources will go to as well as being namespaced by stringrepository to differentiate from
        default source sets (java/kotlin etc) and then beyond that, namespaced by the build variant.
        Same code for applying to the Kotlin compile task
         */
        val outputDir = "${project.buildDir}/generated/source/stringrepository/${variant.name}"

        // Create the task that will do all the hard work of creating the String class
        val generateStringsTask = project.task("generate${getInlineName(variant)}Strings") {
            // Ensure that we call the method 'generateStringsForVariant' with the required parameters when we need to generate after all Resources are done
            it.doLast {
                // Runs at execution time, after the resources task has written R.jar; calling it
                // during configuration would fail because the jar may not exist yet.
                generateStringsForVariant(project, variant, outputDir)
            }
        }.dependsOn(androidGenerateResTask) // Ensure this task is only done after Android generate Resources tasks as otherwise the R.jar file won't exist

        // Have the project know where the data is going to that we are generating from this plugin
        variant.registerJavaGeneratingTask(generateStringsTask, File(outputDir))

        /*
        Here is part of the magic - Now that we have generated some code, we're going to make the compiler of our code aware of the location that we have dumped
        the generated code into so that it will now compile it along with any other code that is actually written
         */

        val compileTask = project.tasks.findByName("compile${getInlineName(variant)}Kotlin") as? SourceTask
        // Without a Kotlin compile task for this variant, nothing wires the generated directory
        // into compilation beyond the registration above.
        compileTask?.let {
            // Ensure that we only attempt to compile said generated source once we have actually generated it ;)
            it.dependsOn(generateStringsTask)
            // The directory set is added as an extra source so the generated repository compiles
            // alongside handwritten code.
            val generatedSourceFromOutput = project.objects.sourceDirectorySet("stringrepository", "stringrepository")
                    .srcDir(outputDir)
            // Adding the source here does not replace existing sources; the dependsOn above keeps
            // generation ahead of compilation.
            it.source(generatedSourceFromOutput)
        }
    }

    /**
     * Contained logic within this executes during task execution meaning all project resources exist and we're safe
     * to read them in & generate code to the specified [outputDir]
     *
     * Note: this should not be used in configuration phase of Gradle as those files may not exist yet
     */
    internal fun generateStringsForVariant(project: Project, variant: ApplicationVariant, outputDir: String) {
        // Log some information outputs via gradle logging util
        project.logger.info("\n\nStringsGenerator: Gathering String Resource Info...")

        // Where we expect our Android Resource jar file to be from running the build
        val androidJarPath = "${project.buildDir}/${R_JAR_PARENT_DIR}/${variant.name}/R.jar"

        // Lists for gathering the StringResources & PluralsResources
        val stringResourceNames = mutableListOf<String>()
        // Names are appended per class in jar order, with no de-duplication or sorting.
        val pluralsResourceNames = mutableListOf<String>()

        // The path of the application package inside the jar
        val variantPathInJar = getPackageName(variant).replace('.', '/')

        // A slightly hacky way to determine that we actually did anything
        var viewedRFiles = false

        /**
         * Open this R.jar file to begin iterating through the entries of this zip file
         */
        ZipFile(androidJarPath).use { zip ->
            for (entry in zip.entries().iterator().asSequence()
                    // Make sure that we have an entry that is at the same path as our projects (to avoid supporting libraries being included)
                    // and that is one of the major types of resources that we know of right now
                    .filter { entry -> entry.name.startsWith(variantPathInJar) && R_CLASS_DESIRED_NAMES.any { entry.name.contains(it) } }) {
                // Simple way of figuring out that we actually viewed something that we can work with
                viewedRFiles = true

                // The closure to call when we're finished visiting the class - the passed in onFinished variable
                val onVisitFinishClassFile: (List<String>) -> Unit = { classResourceNames ->
                    if (entry.name.contains(R_CLASS_STRING)) {
                        // An entry name such as ".../R$string.class" lands here; other classes and
                        // folders, even in a package such as "com.stringapp", never pass the filter
                        // above, so the throw below is only reached if that filter and this check
                        // disagree.
                        stringResourceNames.addAll(classResourceNames)
                    } else if (entry.name.contains(R_CLASS_PLURALS)) {
                        pluralsResourceNames.addAll(classResourceNames)
                    } else {
                        // Unreachable while the filter and these branches use the same constants;
                        // changing one without the other turns a skipped entry into a build
                        // failure.
                        throw IllegalStateException("Invalid Class ${entry.name} has been read")
                    }
                }

                // Here is the main crucial part where we actually traverse through the class file using ASM
                ClassReader(zip.getInputStream(entry)).accept(RClassVisitor(onVisitFinishClassFile), 0)
            }
        }

        // Fail if no R class entries were found; this is only expected to succeed on build, not on sync
        if (!viewedRFiles) {
            // Also thrown when the jar exists but holds no string or plurals class for this
            // package, for example an app with no string resources.
            throw IllegalArgumentException("Could not locate any resources. Please check that $androidJarPath exists")
        }

        // Log what was found
        project.logger.info("\nStringsGenerator: Gathered String Resource Info, Found ${stringResourceNames.size} string${if (stringResourceNames.size > 1) "s" else ""} & ${pluralsResourceNames.size} plurals")

        // Passing the mutable lists is safe only because they are not modified after this point.
        val codeGenConfig = StringCodeGeneratorConfig(stringResourceNames, pluralsResourceNames)

        /*
        Let the code generator do the rest of the work; it is only created lazily here on first use
         */
        codeGenerator.buildStringsRepository(codeGenConfig, getPackageName(variant), outputDir)
    }

    /**
     * Gets the inline extension of [variant]
     *
     * Example release -> Release debug -> Debug
     */
    private fun getInlineName(variant: ApplicationVariant) = variant.name.capitalize()

    /**
     * Finds the correct package name for the passed [variant]
     */
    private fun getPackageName(variant: ApplicationVariant): String {
        val mergedFlavor = variant.mergedFlavor
        // The build type's suffix comes after the flavor's, so it is stripped first.
        val applicationId = variant.applicationId.removeSuffix(variant.buildType.applicationIdSuffix ?: "")

        // A flavor with no suffix leaves the applicationId unchanged.
        return if (mergedFlavor.applicationIdSuffix == null) {
            applicationId
        } else {
            // The R classes live under the base package, so a suffix such as ".free" is stripped:
            // "com.app.free" becomes "com.app". Only a trailing match is removed.
            applicationId.removeSuffix(mergedFlavor.applicationIdSuffix!!)
        }
    }

    /**
     * The R.jar path and the R$string/R$plurals class file names follow the Android Gradle plugin's
     * intermediate layout; a different layout makes the jar lookup fail.
     */
    companion object {
        /**
         * Joined with the build directory and variant name, e.g.
         * "build/intermediates/compile_and_runtime_not_namespaced_r_class_jar/debug/R.jar".
         */
        private const val R_JAR_PARENT_DIR = "intermediates/compile_and_runtime_not_namespaced_r_class_jar"
        private const val R_CLASS_STRING = "/R\$string.class"
        private const val R_CLASS_PLURALS = "/R\$plurals.class"
        private val R_CLASS_DESIRED_NAMES = arrayOf(R_CLASS_STRING, R_CLASS_PLURALS)
    }
}
