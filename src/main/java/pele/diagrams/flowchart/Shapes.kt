/*
 * Normalizes flowchart shape names to one canonical name per shape. SHAPES groups the aliases of
 * each shape with the canonical name first, and INTERNAL lists names that map only to themselves.
 * Both are flattened once into the canonical lookup. isValidShape checks membership in that
 * lookup. canonicalShape first consults SYNTAX, then the lookup, and finally falls back to "rect".
 */
package pele.diagrams.flowchart

/**
 * Each inner list is one shape: element 0 is the canonical name, and every element, including
 * element 0, is an accepted alias; for example "question" resolves to "diam".
 */
private val SHAPES: List<List<String>> = listOf(
    listOf("rect", "proc", "process", "rectangle", "squareRect"),
    listOf("rounded", "event", "roundedRect"),
    listOf("stadium", "terminal", "pill"),
    listOf("fr-rect", "subprocess", "subproc", "framed-rectangle", "subroutine"),
    listOf("cyl", "db", "database", "cylinder"),
    listOf("datastore", "data-store"),
    listOf("folder", "directory"),
    listOf("bucket"),
    listOf("console"),
    listOf("browser"),
    listOf("person"),
    listOf("circle", "circ"),
    listOf("bang"),
    listOf("cloud"),
    listOf("diam", "decision", "diamond", "question"),
    listOf("hex", "hexagon", "prepare"),
    listOf("lean-r", "lean-right", "in-out", "lean_right"),
    listOf("lean-l", "lean-left", "out-in", "lean_left"),
    listOf("trap-b", "priority", "trapezoid-bottom", "trapezoid"),
    listOf("trap-t", "manual", "trapezoid-top", "inv-trapezoid", "inv_trapezoid"),
    listOf("dbl-circ", "double-circle", "doublecircle"),
    listOf("text"),
    listOf("notch-rect", "card", "notched-rectangle"),
    listOf("lin-rect", "lined-rectangle", "lined-process", "lin-proc", "shaded-process"),
    listOf("sm-circ", "start", "small-circle", "stateStart"),
    listOf("fr-circ", "stop", "framed-circle", "stateEnd"),
    listOf("fork", "join", "forkJoin"),
    listOf("hourglass", "collate"),
    listOf("brace", "comment", "brace-l"),
    listOf("brace-r"),
    listOf("braces"),
    listOf("bolt", "com-link", "lightning-bolt"),
    listOf("doc", "document"),
    listOf("delay", "half-rounded-rectangle"),
    listOf("h-cyl", "das", "horizontal-cylinder"),
    listOf("lin-cyl", "disk", "lined-cylinder"),
    listOf("curv-trap", "curved-trapezoid", "display"),
    listOf("div-rect", "div-proc", "divided-rectangle", "divided-process"),
    listOf("tri", "extract", "triangle"),
    listOf("win-pane", "internal-storage", "window-pane"),
    listOf("f-circ", "junction", "filled-circle"),
    listOf("notch-pent", "loop-limit", "notched-pentagon"),
    listOf("flip-tri", "manual-file", "flipped-triangle"),
    listOf("sl-rect", "manual-input", "sloped-rectangle"),
    listOf("docs", "documents", "st-doc", "stacked-document"),
    listOf("st-rect", "procs", "processes", "stacked-rectangle"),
    listOf("bow-rect", "stored-data", "bow-tie-rectangle"),
    listOf("cross-circ", "summary", "crossed-circle"),
    listOf("tag-doc", "tagged-document"),
    listOf("tag-rect", "tagged-rectangle", "tag-proc", "tagged-process"),
    listOf("flag", "paper-tape"),
    listOf("odd", "rect_left_inv_arrow"),
    listOf("lin-doc", "lined-document"),
)

/**
 * These names have no aliases, and each maps to itself in the lookup.
 */
private val INTERNAL: List<String> = listOf(
    "state", "choice", "note", "composite", "rectWithTitle",
    "labelRect", "block_arrow", "collapsedGroup", "iconSquare",
    "iconCircle", "icon", "iconRounded", "imageSquare", "anchor",
    "kanbanItem",
    "mindmapCircle", "defaultMindmapNode",
    "classBox", "erBox", "requirementBox",
    "usecaseActor", "usecaseActorHollow", "usecaseActorAwesome", "usecaseActorIcon",
    "usecaseBusiness", "usecaseEllipse", "usecaseJsonTable",
)

/**
 * canonicalShape checks this table before the canonical lookup. "square" and "round" are resolved
 * only here. "ellipse" resolves to itself here but is absent from the lookup, so
 * isValidShape("ellipse") is false.
 */
private val SYNTAX: Map<String, String> = mapOf(
    "square" to "rect",
    "round" to "rounded",
    "ellipse" to "ellipse",
    "hexagon" to "hex",
    "diamond" to "diam",
)

private val canonical: Map<String, String> = buildMap {
    // put overwrites an existing key, so a name listed in two groups would map to the later
    // group's head.
    for (group in SHAPES) for (name in group) put(name, group[0])
    // These entries are added after SHAPES, so on a name collision the INTERNAL self-mapping would
    // win.
    for (name in INTERNAL) put(name, name)
}

internal fun isValidShape(name: String): Boolean = name in canonical

/**
 * null and unknown names both give "rect". For example, "diamond" gives "diam" through SYNTAX,
 * "decision" gives "diam" through the lookup, and "xyz" gives "rect".
 */
internal fun canonicalShape(name: String?): String =
    if (name == null) "rect" else SYNTAX[name] ?: canonical[name] ?: "rect"
