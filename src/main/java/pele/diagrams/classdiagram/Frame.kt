/*
 * Holds class and note names under one frame id in mutable lists.
 */
package pele.diagrams.classdiagram

internal class Frame(val id: String, val classes: MutableList<String>, val notes: MutableList<String>)
