package pele.diagrams.agentflow

/**
 * Shorthand shape names mapped to the flowchart shapes they stand for.
 */
val SHAPE_ALIASES: Map<String, String> = mapOf(
    "task"     to "roundedRect",
    "tool"     to "subroutine",
    "input"    to "lean-right",
    "decision" to "diamond",
    "refdoc"   to "lin-doc",
    "action"   to "hexagon",

    "round"    to "rect",
)

/**
 * Shapes that are no longer supported; they are reported as errors and
 * replaced with the default shape.
 */
val REMOVED_SHAPES: Set<String> = linkedSetOf(
    "doc", "stadium", "terminal", "circle", "trapezoid",
    "inv_trapezoid", "inv-trapezoid",
    "doublecircle", "double-circle", "typeDeclaration",
    "procs", "lean_left", "lean-left", "in-out", "cylinder",
    "ellipse", "odd", "tag-rect", "tagged-rectangle",
    "delay", "half-rounded-rectangle", "lin-rect",
    "lined-rectangle", "win-pane", "window-pane",
    "curv-trap", "curved-trapezoid",
)

/**
 * The shapes accepted without a warning by normaliseNodeShapes.
 */
val ALLOWED_SHAPES: Set<String> = linkedSetOf(
    "roundedRect", "subroutine", "subprocess", "subproc",
    "framed-rectangle", "lean-right", "diamond",
    "lin-doc", "lined-document", "hexagon", "hex",
    "connector", "collapsedGroup",
)

/**
 * The default shape used as a fallback for unknown or missing values.
 */
const val DEFAULT_SHAPE: String = "roundedRect"

/**
 * Resolves an agentedgen shape alias to its flowchart equivalent, or
 * returns the shape as-is if it is already canonical.
 */
fun resolveShapeAlias(shape: String?): String? {
    // Null and empty pass through unchanged, so callers still see the missing value.
    if (shape == null || shape.isEmpty()) return shape
    return SHAPE_ALIASES[shape] ?: shape
}

/**
 * Result predicate: is the given shape valid?
 * Returns true for all flowchart shapes and for "constructor".
 */
fun isValidShape(name: String): Boolean {
    // "constructor" is accepted here even though flowchart shapes do not include it.
    return pele.diagrams.flowchart.isValidShape(name) || name == "constructor"
}

/**
 * Validates every node shape in `nodes`, replacing invalid shapes with the
 * default and logging warnings/errors to the sink.
 */
fun normaliseNodeShapes(nodes: List<ShapedNode>, sink: ShapeSink) {
    for (n in nodes) {
        // Only an explicit true skips a node; null counts as a plain node.
        if (n.isGroup == true) continue
        // "rect" also catches the "round" alias, and "squareRect" and empty fall back to the
        // default before the checks below.
        if (n.shape.isEmpty() || n.shape == "squareRect" || n.shape == "rect") {
            n.shape = DEFAULT_SHAPE
        }
        // Removed shapes are an error rather than a warning, and the continue skips the
        // allowed-shape check.
        if (n.shape in REMOVED_SHAPES) {
            sink.emitError(
                "SHAPE_REMOVED",
                "shape \"${n.shape}\" was removed in v0.8.1, using \"$DEFAULT_SHAPE\"",
                EmitContext(n.id),
            )
            n.shape = DEFAULT_SHAPE
            continue
        }
        // Aliases are not resolved here, so "task" or "decision" gets a warning and becomes the
        // default.
        if (n.shape !in ALLOWED_SHAPES) {
            sink.emitWarning(
                "SHAPE_UNSUPPORTED",
                "shape \"${n.shape}\" is not supported, using \"$DEFAULT_SHAPE\"",
                EmitContext(n.id),
            )
            n.shape = DEFAULT_SHAPE
        }
    }
}
