/*
 * Exception type carrying only a message, unchecked via RuntimeException.
 */
package pele.util

class YamlError(message: String) : RuntimeException(message)
