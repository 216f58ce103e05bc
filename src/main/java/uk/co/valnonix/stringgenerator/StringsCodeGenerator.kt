/*
 * Generates a Java source file, using JavaPoet, for a public AppStrings class that wraps an
 * Android Context and has one getter per string resource and one per plurals resource.
 * buildStringsRepository builds the type in a fixed order: a private context field, a constructor
 * that sets it, the string getters, then the plurals getters. Both getter builders use
 * resourceNameToFunctionName and the shared snakeCaseRegex to derive method names. The generated
 * code refers to an unqualified R class and adds no import for it.
 */
package uk.co.valnonix.stringgenerator

import com.squareup.javapoet.ArrayTypeName
import com.squareup.javapoet.ClassName
import com.squareup.javapoet.FieldSpec
import com.squareup.javapoet.JavaFile
import com.squareup.javapoet.MethodSpec
import com.squareup.javapoet.ParameterSpec
import com.squareup.javapoet.TypeName
import com.squareup.javapoet.TypeSpec
import java.io.File
import javax.lang.model.element.Modifier

class StringsCodeGenerator {

    /**
     * Matches an underscore followed by one ASCII letter, so an underscore before a digit or
     * another underscore is left in place.
     */
    private val snakeCaseRegex = "_[a-zA-Z]".toRegex()

    /**
     * GIVEN generator config and an output location
     * WHEN building a generated file
     * THEN build a generated file to the specified location
     */
    fun buildStringsRepository(
        config: StringCodeGeneratorConfig,
        packageName: String,
        outputLocation: String
    ) {
        // JavaPoet's writeTo treats outputLocation as a source root and writes the file under
        // subdirectories that follow packageName.
        JavaFile
            .builder(
                packageName,
                TypeSpec.classBuilder(CLASS_NAME)
                    .addJavadoc("Wrapper class around string resources, allowing their usage in the presentation layer and unit tests")
                    .addModifiers(Modifier.PUBLIC)
                    .addField(
                        FieldSpec.builder(
                            ClassName.get("android.content", "Context"),
                            "context",
                            Modifier.PRIVATE
                        ).build()
                    )
                    .addMethod(
                        MethodSpec.constructorBuilder()
                            .addModifiers(Modifier.PUBLIC)
                            .addParameter(
                                ClassName.get("android.content", "Context"),
                                "context"
                            )
                            .addStatement("this.context = context")
                            .build()
                    )
                    .addStringGetters(config.stringResourceNames)
                    .addPluralsGetters(config.pluralsResourceNames)
                    .build()
            )
            .build()
            .writeTo(File(outputLocation))
    }

    /**
     * For example, "__item_count_" trims to "item_count", "_c" becomes "C" to give "itemCount",
     * and capitalising gives "getItemCount"; "user_2_name" becomes "getUser_2Name".
     */
    private fun String.resourceNameToFunctionName(): String =
        "get" + trim('_').replace(snakeCaseRegex) {
            // toUpperCase without an argument uses the default locale.
            it.value.replace("_", "").toUpperCase()
        }.capitalize()

    /**
     * Each getter takes Object varargs and passes the array as the format arguments to
     * context.getString for R.string.<name>; the same builder is returned so calls can chain.
     */
    private fun TypeSpec.Builder.addStringGetters(
        stringResourceNames: List<String>
    ): TypeSpec.Builder = apply {
        stringResourceNames.map {
            Pair(it, it.resourceNameToFunctionName())
        }.distinctBy {
            // distinctBy keeps only the first resource for each derived name, so "a_b" and "aB"
            // yield a single getAB, avoiding duplicate methods.
            it.second
        }.forEach { (resName, funName) ->
            addMethod(
                MethodSpec
                    .methodBuilder(funName)
                    .addModifiers(Modifier.PUBLIC)
                    .returns(String::class.java)
                    .addParameter(
                        ParameterSpec
                            .builder(ArrayTypeName.get(Array<Any>::class.java), "args")
                            .build()
                    )
                    .varargs()
                    .addStatement("return context.getString(R.string.${resName}, args)")
                    .build()
            )
        }

    }

    /**
     * Plurals getters take an int quantity ahead of the varargs; getQuantityString uses it to pick
     * the plural form, with args as the format arguments.
     */
    private fun TypeSpec.Builder.addPluralsGetters(
        pluralsResourceNames: List<String>
    ): TypeSpec.Builder = apply {
        pluralsResourceNames.map {
            Pair(it, it.resourceNameToFunctionName())
        }.distinctBy {
            it.second
        }.forEach { (resName, funName) ->
            addMethod(
                MethodSpec
                    .methodBuilder(funName)
                    .addModifiers(Modifier.PUBLIC)
                    .returns(String::class.java)
                    .addParameter(
                        ParameterSpec
                            .builder(TypeName.INT, "quantity")
                            .build()
                    )
                    .addParameter(
                        ParameterSpec
                            .builder(ArrayTypeName.get(Array<Any>::class.java), "args")
                            .build()
                    )
                    .varargs()
                    .addStatement("return context.getResources().getQuantityString(R.plurals.${resName}, quantity, args)")
                    .build()
            )
        }
    }

    companion object {
        /**
         * Also sets the output file name, AppStrings.java.
         */
        private const val CLASS_NAME = "AppStrings"
    }
}
