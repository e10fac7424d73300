/*
 * Holds the two cardinality names and the relationship type name built by relSpec.
 */
package pele.diagrams.er

class RelSpec(val cardA: String, val relType: String, val cardB: String)
