/*
 * Pairs target set identifiers with style properties kept in insertion order.
 */
package pele.diagrams.venn

class VennStyle(val targets: List<String>, val styles: LinkedHashMap<String, String>)
