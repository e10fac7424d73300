/*
 * Turns a parsed Wardley AST into a built model by feeding a WardleyBuilder in a fixed order.
 * Every position passes through toPercent, which accepts either a 0-1 fraction or a 0-100
 * percentage and throws a semantic PeleError when the value is out of range. Anchors and
 * components are added first, so later pipelines can look up their parent's y, and links resolve
 * their ids against nodes that already exist. buildWardley runs populate and then adds the title
 * and accessibility text.
 */
package pele.diagrams.wardley

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsStr
import pele.js.jsTrim

/** Resolves a visibility/evolution value to a 0-100 percentage with context-aware errors. */
private fun toPercent(value: Double, context: String): Double {
    // Values up to 1.0 count as fractions, so 0.5 becomes 50 and 1.0 becomes 100, while 1.5 stays
    // 1.5 as a percentage. A value of -0.2 becomes -20 and fails the range check below.
    val normalized = if (value <= 1.0) value * 100 else value
    if (normalized < 0 || normalized > 100) {
        throw PeleError(
            "$context must be between 0-1 (decimal) or 0-100 (percentage). Received: ${jsStr(value)}",
            PeleErrorCode.SEMANTIC,
            PeleErrorInfo("wardley")
        )
    }
    return normalized
}

/**
 * Evolution becomes the x coordinate and visibility becomes y, so the argument order is the
 * reverse of the point's order.
 */
private fun toCoordinates(visibility: Double, evolution: Double, context: String): WardleyPoint =
    WardleyPoint(toPercent(evolution, "$context evolution"), toPercent(visibility, "$context visibility"))

/** Maps a standalone port to a link flow direction ('+<', '+>', '+<>'). */
private fun flowFromPort(port: String?): String? = when (port) {
    "+>" -> "forward"
    "+<" -> "backward"
    "+<>" -> "bidirectional"
    else -> null
}

/** Maps an arrow token to link flow direction and optional flow label. */
private fun flowFromArrow(arrow: String?): ArrowFlow {
    if (arrow == null || !arrow.startsWith("+")) return ArrowFlow()
    // The search starts at index 2, so it finds the quote that closes a label opened at index 1.
    val closingIdx = arrow.indexOf("'", 2)
    // For "+'buy'>", the label is "buy".
    val label = if (arrow.getOrNull(1) == '\'' && closingIdx != -1) arrow.jsSlice(2, closingIdx) else null

    // "<>" is tested before "<" because any bidirectional arrow also contains "<".
    return when {
        arrow.contains("<>") -> ArrowFlow("bidirectional", label)
        arrow.contains("<") -> ArrowFlow("backward", label)
        arrow.contains(">") -> ArrowFlow("forward", label)
        else -> ArrowFlow(label = label)
    }
}

/** Returns x/y label offsets from label-position/boolean flags. */
private fun offsets(label: LabelAst?): Pair<Double?, Double?> {
    return if (label != null) {
        // A set flag flips the sign, so negX with offsetX 5 gives -5.
        val ox = (if (label.negX) -1 else 1) * label.offsetX
        val oy = (if (label.negY) -1 else 1) * label.offsetY
        ox to oy
    } else null to null
}

fun populate(ast: WardleyAst, db: WardleyBuilder) {
    ast.size?.let {
        db.setSize(it.width, it.height)
    }

    ast.evolution?.let { evolution ->
        val labelsStage = evolution.stages.map {
            // Each stage label is the trimmed name, or "name / secondName" when a second name is
            // present.
            if (it.secondName.isNullOrEmpty()) it.name.jsTrim()
            else "${it.name.jsTrim()} / ${it.secondName!!.jsTrim()}"
        }
        // Only stages that have a boundary are kept, so this list can be shorter than the stage
        // labels.
        val boundaries = evolution.stages.filter { it.boundary != null }.map { it.boundary!! }
        db.setAxes(WardleyAxesConfig(stages = labelsStage, stageBoundaries = boundaries))
    }

    for (anchor in ast.anchors) {
        val coords = toCoordinates(anchor.visibility, anchor.evolution, "Anchor \"${anchor.name}\"")
        db.addNode(WardleyNode(anchor.name, anchor.name, coords.x, coords.y, "anchor"), false)
    }

    for (component in ast.components) {
        val coords = toCoordinates(component.visibility, component.evolution, "Component \"${component.name}\"")
        val (ox, oy) = offsets(component.label)
        db.addNode(
            WardleyNode(
                id = component.name, label = component.name, x = coords.x, y = coords.y, className = "component",
                labelOffsetX = ox, labelOffsetY = oy, inertia = component.inertia, sourceStrategy = component.decorator?.strategy
            )
        )
    }

    for (note in ast.notes) {
        val coords = toCoordinates(note.visibility, note.evolution, "Note \"${note.text}\"")
        db.addNote(WardleyNote(note.text, coords.x, coords.y))
    }

    for (pip in ast.pipelines) {
        // The pipeline's parent must already be a node from the component pass; otherwise this
        // throws.
        val parent = db.getNode(pip.parent)
        val baseY = parent?.y
        if (parent == null || baseY == null) {
            throw PeleError(
                "Pipeline \"${pip.parent}\" must reference an existing component with coordinates.",
                PeleErrorCode.SEMANTIC,
                PeleErrorInfo("wardley")
            )
        }

        db.startPipeline(pip.parent)
        for (comp in pip.components) {
            // Ids are prefixed with the parent, so the same name can appear under different
            // pipelines. Every pipeline component shares its parent's y.
            val id = "${pip.parent}_${comp.name}"
            val (ox, oy) = offsets(comp.label)
            val x = toPercent(comp.evolution, "Pipeline component \"${comp.name}\" evolution")
            db.addNode(WardleyNode(id = id, label = comp.name, x = x, y = baseY, className = "pipeline-component", labelOffsetX = ox, labelOffsetY = oy, inertia = null, sourceStrategy = null))
            db.addPipelineComponent(pip.parent, id)
        }
    }

    for (link in ast.links) {
        // A link is dashed when its arrow contains "-.->" or ".-.".
        val dashed = !link.arrow.isNullOrEmpty() && (link.arrow!!.contains("-.->") || link.arrow!!.contains(".-."))
        val arrowFlow = flowFromArrow(link.arrow)
        // A port direction wins over the arrow's direction, and the from port is checked before
        // the to port.
        val flow = flowFromPort(link.fromPort) ?: flowFromPort(link.toPort) ?: arrowFlow.flow
        val from = db.resolveNodeId(link.from)
        val to = db.resolveNodeId(link.to)
        // A label written inside the arrow takes precedence over a separate link label.
        val label = arrowFlow.label ?: link.linkLabel

        db.addLink(WardleyLink(source = from, target = to, dashed = dashed, label = label, flow = flow))
    }

    for (ev in ast.evolves) {
        val node = db.getNode(ev.component)
        val baseY = node?.y
        // An evolve that names an unknown node is skipped without raising an error.
        if (node != null && baseY != null) {
            db.addTrend(
                WardleyTrend(
                    nodeId = ev.component,
                    targetX = toPercent(ev.target, "Evolve target for \"${ev.component}\""),
                    targetY = baseY
                )
            )
        }
    }

    if (ast.annotations.isNotEmpty()) {
        // Only the first annotations box is used.
        val box = ast.annotations[0]
        val coords = toCoordinates(box.x, box.y, "Annotations box")
        db.setAnnotationsBox(coords.x, coords.y)
    }

    for (annot in ast.annotation) {
        val coords = toCoordinates(annot.x, annot.y, "Annotation ${jsStr(annot.number)}")
        db.addAnnotation(WardleyAnnotation(annot.number, listOf(WardleyPoint(coords.x, coords.y)), annot.text))
    }

    for (acc in ast.accelerators) {
        val coords = toCoordinates(acc.x, acc.y, "Accelerator \"${acc.name}\"")
        db.addAccelerator(WardleyForce(acc.name, coords.x, coords.y))
    }

    for (dacc in ast.deaccelerators) {
        val coords = toCoordinates(dacc.x, dacc.y, "Deaccelerator \"${dacc.name}\"")
        db.addDeaccelerator(WardleyForce(dacc.name, coords.x, coords.y))
    }
}

/** Builds a Wardley model from a parsed AST, falling back to the given title. */
fun buildWardley(ast: WardleyAst, title: String?): WardleyModel {
    val db = WardleyBuilder()
    populate(ast, db)

    // The AST title is preferred; the title argument is used only when the AST title is null or
    // empty.
    val resolvedTitle = if (!ast.title.isNullOrEmpty()) ast.title else title
    val accTitle = if (!ast.accTitle.isNullOrEmpty()) ast.accTitle!!.jsReplace(RE_LEADING, "") else null
    // Each newline and the whitespace after it become a single newline, which removes indentation
    // from the description.
    val accDescr = if (!ast.accDescr.isNullOrEmpty()) ast.accDescr!!.jsReplace(RE_INDENT, "\n") else null

    return WardleyModel("wardley", resolvedTitle, accTitle, accDescr, build = db.build())
}

private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")
