/*
 * One labelled entry inside a domain, built from a parsed item.
 */
package pele.diagrams.cynefin

class CynefinItem(val label: String)
