/*
 * Declares Touple, an alias for a String-to-String LinkedHashMap.
 */
package pele.diagrams.flowchart

internal typealias Touple = LinkedHashMap<String, String> // insertion-ordered
