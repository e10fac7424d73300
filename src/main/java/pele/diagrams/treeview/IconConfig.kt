package pele.diagrams.treeview

/**
 * Configuration for resolving file/folder node icons.
 * [defaultIconPack] is the configured pack ID, or an empty string when
 * none is set.
 */
class IconConfig(
    val showIcons: Boolean,
    val defaultIconPack: String,
    val filenameIcons: Map<*, *>? = null,
    val extensionIcons: Map<*, *>? = null,
)
