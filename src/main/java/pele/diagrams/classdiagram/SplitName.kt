package pele.diagrams.classdiagram

/**
 * Result of splitting a class name like `List~T~` into its name and type
 * parameter.
 */
internal class SplitName(val className: String, val type: String)
