/*
 * Holds an optional flow and label, both null by default.
 */
package pele.diagrams.wardley

internal class ArrowFlow(val flow: String? = null, val label: String? = null)
