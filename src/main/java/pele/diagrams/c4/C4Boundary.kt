package pele.diagrams.c4

/**
 * Boundary element; the list in C4Db starts with a global root of this type.
 */
class C4Boundary : C4Element() {
	/** set for deployment nodes, null otherwise */
	var nodeType: String? = null
}
