package uk.co.valnonix.stringgenerator

/**
 * Configuration to pass around containing the names of the Strings & Plurals resources gathered about
 */
data class StringCodeGeneratorConfig(
        val stringResourceNames: List<String>,
        val pluralsResourceNames: List<String>
)
