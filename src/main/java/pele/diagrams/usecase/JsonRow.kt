/*
 * Holds one key, an accessible form of it, and a value, all strings.
 */
package pele.diagrams.usecase

class JsonRow(
    val key: String,
    val accessibleKey: String,
    val value: String,
)
