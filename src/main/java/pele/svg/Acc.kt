package pele.svg

/**
 * Holder for the accessible title and description (Mermaid's `accTitle` / `accDescr`).
 */
class Acc(override val accTitle: String? = null, override val accDescr: String? = null) : Accessible
