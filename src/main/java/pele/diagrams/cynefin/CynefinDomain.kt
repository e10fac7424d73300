package pele.diagrams.cynefin

/**
 * A domain named in the source with the items listed under it, in source order.
 */
class CynefinDomain(val name: String, val items: List<CynefinItem>)
