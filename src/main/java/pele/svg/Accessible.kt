package pele.svg

/**
 * Accessibility metadata: an optional accessible title and an optional description.
 */
interface Accessible {
    val accTitle: String?
    val accDescr: String?
}
