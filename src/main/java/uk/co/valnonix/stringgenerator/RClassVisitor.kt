package uk.co.valnonix.stringgenerator

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes

/**
 * Reads an Android R class (such as R.string or R.plurals) and executes the passed in function with the found field names
 */
internal class RClassVisitor(private val onFinished: (List<String>) -> Unit) : ClassVisitor(Opcodes.ASM4) {
    private val classFieldNames = mutableListOf<String>()

    // Simply add the name of all the fields (should be links for res such as sample_string from R.string)
    override fun visitField(access: Int, name: String, descriptor: String?, signature: String?, value: Any?): FieldVisitor {
        classFieldNames.add(name)
        // Returning an empty FieldVisitor ignores any annotations or attributes on the field; only
        // the name recorded above matters.
        return object : FieldVisitor(Opcodes.ASM4) {}
    }

    // In the end, let's pass what we have found via the onFinished function - closure
    override fun visitEnd() {
        // Fires once per class after every field has been visited, so the callback always receives
        // the full list, which is empty for a class with no fields.
        onFinished(classFieldNames)
        super.visitEnd()
    }
}
