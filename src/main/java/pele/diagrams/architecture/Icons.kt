package pele.diagrams.architecture

/**
 * Built-in architecture icons as path data: database, server, disk, internet, cloud. Each glyph is
 * stroked in `var(--_fg)`.
 */

private val GLYPHS: Map<String, String> = mapOf(
    "database" to
        "M4 6a8 3 0 1 0 16 0a8 3 0 1 0-16 0" +
        "M4 6v12a8 3 0 0 0 16 0V6" +
        "M4 12a8 3 0 0 0 16 0",
    "server" to
        "M3 4h18v7H3zM3 13h18v7H3zM7 7.5h.01M7 16.5h.01M11 7.5h6M11 16.5h6",
    "disk" to
        "M5 3h14v18H5zM12 6.5a4 4 0 1 0 0 8a4 4 0 1 0 0-8M12 10.5h.01M8 18h3",
    "internet" to
        "M3 12a9 9 0 1 0 18 0a9 9 0 1 0-18 0" +
        "M3 12h18" +
        "M12 3a13 13 0 0 0 0 18" +
        "M12 3a13 13 0 0 1 0 18",
    "cloud" to
        "M7 18a4 4 0 0 1-.5-7.97A6 6 0 0 1 18 9.5a4.25 4.25 0 0 1-.5 8.5z",
)

/** The SVG body for a built-in icon (a stroked `<path>`), or `""` when the name is unknown. */
internal fun builtinIcon(name: String): String =
    GLYPHS[name]?.let {
        """<path d="$it" stroke="var(--_fg)" stroke-width="1.5"/>"""
    } ?: ""
