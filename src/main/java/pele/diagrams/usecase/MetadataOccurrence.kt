/*
 * Holds a metadata key with half-open source spans for the whole occurrence, the key and the
 * value.
 */
package pele.diagrams.usecase

open class MetadataOccurrence(
    val key: String,
    val span: IntArray,
    val keySpan: IntArray,
    val valueSpan: IntArray
)
