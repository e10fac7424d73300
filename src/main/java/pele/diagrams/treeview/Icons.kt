package pele.diagrams.treeview

import pele.js.isTruthy
import pele.js.jsSubstring

/** The built-in icon pack identifier. */
const val BUILTIN_PACK = "mermaid-treeview"

/** Built-in SVG path glyphs: un-qualified name → path `d`. */
val GLYPHS: Map<String, String> = mapOf(
    "folder" to "M3 6.5A1.5 1.5 0 0 1 4.5 5h4.6l2.4 2.5h8A1.5 1.5 0 0 1 21 9v9a1.5 1.5 0 0 1-1.5 1.5h-15A1.5 1.5 0 0 1 3 18z",
    "file" to "M6.5 3h7L19 8.5v11a1.5 1.5 0 0 1-1.5 1.5h-11A1.5 1.5 0 0 1 5 19.5v-15A1.5 1.5 0 0 1 6.5 3zM13.5 3v5.5H19",
)

/** Own-property lookup on a JSON map, yielding only string values. */
private fun own(map: Map<*, *>?, key: String): String? =
    if (map != null && map.containsKey(key)) map[key] as? String else null

/**
 * Built-in fallback icon resolution from configurable filename and
 * extension mappings. Used when no `icon` directive is present on the
 * node itself.
 *
 * The node-level `::icon(none)` suppression is handled by [getNodeIcon],
 * not by this function — this function returns `null` when there are no
 * matches in the filename or extension maps.
 *
 * [name] is the bare node name without depth indentation. [config] is the
 * icon configuration that provides the filename/extension maps.
 */
fun detectIcon(name: String, config: IconConfig? = null): String? {
    val filenameIcons = config?.filenameIcons
    // An exact filename match wins over the extension, but only if it is a non-empty string.
    own(filenameIcons, name)?.takeIf { it.isNotEmpty() }?.let { return it }

    val dotIndex = name.lastIndexOf('.')
    // dotIndex > 0 means a leading dot, as in ".gitignore", does not count as an extension.
    if (dotIndex > 0) {
        // The extension is lowercased, so map keys only match in lowercase.
        val ext = jsSubstring(name, dotIndex).lowercase() // ".KT" → ".kt"
        val extensionIcons = config?.extensionIcons
        // Check the dotted form first, then fall back to the bare form.
        return own(extensionIcons, ext) ?: own(extensionIcons, ext.substring(1))
    }
    return null
}

/**
 * Qualify an un-namespaced icon name. Icons with `:` are returned as-is.
 * Otherwise a built-in glyph name resolves to the built-in pack, and any
 * other custom name resolves to the configured [defaultIconPack] (or
 * `mermaid-treeview` when none is configured).
 */
private fun qualifyIcon(icon: String, defaultIconPack: String): String {
    if (icon.contains(':')) return icon
    // Built-in glyph names always resolve to the built-in pack, even when a default pack is set.
    if (!GLYPHS.containsKey(icon) && defaultIconPack.isNotEmpty()) {
        return "$defaultIconPack:$icon"
    }
    return "$BUILTIN_PACK:$icon"
}

/**
 * Resolve which icon to display for a node. Resolution order: node icon
 * (`::icon`) > filename/extension lookup for files > directory/file
 * fallback when `showIcons` is enabled. An explicit `::icon(none)`
 * suppresses the icon.
 *
 * [config] toggles default folder/file icons and supplies the icon maps.
 */
fun getNodeIcon(node: TreeNode, config: IconConfig): String? {
    // The "none" check runs before qualification, so "none" never becomes a pack-qualified name.
    if (node.icon == "none") return null
    val icon = node.icon
    if (!icon.isNullOrEmpty()) return qualifyIcon(icon, config.defaultIconPack)
    // When display icons are off, do not synthesize a fallback.
    if (!config.showIcons) return null
    if (node.nodeType == "file") {
        val detected = detectIcon(node.name, config)
        // A map entry of "none" also suppresses the icon, but only for files.
        if (detected == "none") return null
        if (!detected.isNullOrEmpty()) return qualifyIcon(detected, config.defaultIconPack)
    }
    // Any nodeType other than "directory" falls back to the file glyph.
    return "$BUILTIN_PACK:${if (node.nodeType == "directory") "folder" else "file"}"
}

/**
 * Build an [IconConfig] from the pipeline config object.
 * `showIcons` comes from `config.treeView.showIcons`,
 * `defaultIconPack` from `config.treeView.defaultIconPack`, and the
 * filename/extension icon maps from `config.treeView.filenameIcons` /
 * `extensionIcons`.
 */
fun iconConfig(config: Map<String, Any?>): IconConfig {
    // A missing or non-map treeView section gives icons off, no default pack and no maps.
    val c = config["treeView"] as? Map<*, *> ?: emptyMap<String, Any?>()
    return IconConfig(
        showIcons = isTruthy(c["showIcons"]),
        defaultIconPack = c["defaultIconPack"] as? String ?: "",
        filenameIcons = c["filenameIcons"] as? Map<*, *>,
        extensionIcons = c["extensionIcons"] as? Map<*, *>,
    )
}
