/*
 * Holds an id with two mutable lists of style strings.
 */
package pele.diagrams.classdiagram

class StyleClass(val id: String, val styles: MutableList<String>, val textStyles: MutableList<String>)
