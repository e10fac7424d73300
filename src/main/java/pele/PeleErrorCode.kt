/*
 * Enumerates error categories, each printing as its hyphenated lowercase wireName through
 * toString.
 */
package pele

enum class PeleErrorCode(val wireName: String) {
    UNSUPPORTED_DIAGRAM("unsupported-diagram"),
    SYNTAX("syntax"),
    SEMANTIC("semantic"),
    LIMIT("limit");

    override fun toString(): String {
        return wireName
    }
}
