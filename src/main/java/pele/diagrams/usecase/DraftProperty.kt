/*
 * Adds a non-null value to the key and spans inherited from MetadataOccurrence.
 */
package pele.diagrams.usecase

class DraftProperty(
    key: String,
    span: IntArray,
    keySpan: IntArray,
    valueSpan: IntArray,
    val value: Any,
) : MetadataOccurrence(key, span, keySpan, valueSpan)
