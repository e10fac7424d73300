package pele

/** A link's [id], its [href] and whether it is [internal]. */
data class LinkInfo(val id: String, val href: String, val internal: Boolean)
