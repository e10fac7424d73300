package pele

import java.util.concurrent.ConcurrentHashMap
import pele.diagrams.getAll
import pele.js.jsOrdered
import pele.js.jsString
import pele.text.decodeEntities
import pele.text.withIcons
import pele.text.withMath
import pele.text.writtenCodes

/** Default maximum accepted source length (characters). */
private const val DEFAULT_LIMIT = 50_000

/** Default maximum produced SVG length (characters). */
private const val DEFAULT_OUTPUT_LIMIT = 4_000_000

/** Default maximum parsed edge count. */
private const val DEFAULT_MAX_EDGES = 5_000

/** Diagram renderers keyed by type. */
private val diagrams: MutableMap<String, Diagram<Any>> =
    ConcurrentHashMap<String, Diagram<Any>>().apply {
        // The unchecked cast lets one map hold every model type; the model only ever returns to
        // the diagram that produced it.
        for (diagram in getAll()) put(diagram.type, diagram as Diagram<Any>)
    }

/**
 * Register diagrams. A diagram with the same type replaces the registered
 * one. Safe to call from several threads.
 */
fun register(vararg list: Diagram<*>) {
    for (diagram in list) diagrams[diagram.type] = diagram as Diagram<Any>
}

/**
 * Whether a diagram type is registered.
 *
 * @param type A canonical diagram type.
 */
fun registered(type: String): Boolean = type in diagrams

/**
 * Convert a deep-recursion stack overflow into a limit error, so callers see
 * the standard limit contract instead of a crash.
 */
private fun <T> guarded(run: () -> T): T = try {
    run()
} catch (error: StackOverflowError) {
    // Only StackOverflowError is converted; PeleError and other exceptions pass through unchanged.
    throw PeleError("Diagram is nested too deeply.", PeleErrorCode.LIMIT)
}

/**
 * Attach structural diagram metadata and convert a deep-recursion stack
 * overflow into a limit error for the detected type.
 */
private fun <T> tagErrors(found: Detected, run: () -> T): T = try {
    run()
} catch (error: StackOverflowError) {
    throw PeleError(
        "Diagram is nested too deeply.",
        PeleErrorCode.LIMIT,
        found,
    )
} catch (error: PeleError) {
    // Only fill in type fields left empty, so a more specific type set deeper in the parse is
    // kept.
    if (error.type == null) error.type = found.type
    if (error.mermaidType == null) error.mermaidType = found.mermaidType
    val message = writtenCodes(error.message)
    if (message != error.message) error.message = message
    // The snippet is rewritten every time, even when unchanged, while the message is reassigned
    // only when writtenCodes changed it.
    error.snippet = writtenCodes(error.snippet)
    throw error
}

/** Convert diagram config/link data to the JS-compatible canonical shape. */
private fun jsValue(value: Any?): Any? = when (value) {
    is Double -> value
    is Number -> value.toDouble()
    is Map<*, *> -> jsValues(value)
    is Iterable<*> -> value.map { jsValue(it) }
    is Array<*> -> value.map { jsValue(it) }
    is Char -> value.toString()
    else -> value
}

/** Convert a user-provided config map to the JS-compatible canonical shape. */
private fun jsValues(map: Map<*, *>): MutableMap<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    for ((k, v) in map) out[jsString(k)] = jsValue(v)
    // Keys go through jsString, so distinct keys that convert to the same string collapse to the
    // last one seen.
    return jsOrdered(out)
}

private fun parseSource(
    text: String,
    limit: Int?,
    maxEdges: Int?,
    extra: Map<String, Any?>?,
): Parsed {
    val max = limit ?: DEFAULT_LIMIT
    if (text.length > max) {
        throw PeleError(
            "Diagram source is longer than the limit of $max characters.",
            PeleErrorCode.LIMIT,
        )
    }
    // The preprocessed text, not the raw source, is what detection and parsing see; the length
    // limit above applies to the raw source before any of this work.
    val pre = preprocess(text)
    val found =
        detectDiagram(pre.text) ?: throw PeleError(
            "No diagram type detected for the given text.",
            PeleErrorCode.UNSUPPORTED_DIAGRAM,
        )
    val diagram =
        diagrams[found.type] ?: throw PeleError(
            "Diagram type \"${found.type}\" is not supported yet.",
            PeleErrorCode.UNSUPPORTED_DIAGRAM,
            found,
        )
    // Directives from the source override the caller-supplied config.
    val config =
        if (extra != null) jsValues(extra).also { it.putAll(pre.config) } else pre.config
    val keepComments = (diagram.keepComments)
    // A trailing newline is always appended, so parsers can rely on every line, including the
    // last, ending in a newline.
    val parsed = encodeEntities(if (keepComments) pre.withComments else pre.text) + "\n"
    val model =
        tagErrors(found) {
            locatingIn(
                Origin(
                    parsed,
                    inSource(text, keepComments),
                ),
            ) {
                diagram.parse(
                    parsed,
                    config,
                    pre.title,
                    pre.lineOffset,
                    ParseLimits(maxEdges ?: DEFAULT_MAX_EDGES),
                )
            }
        }
    return Parsed(found.type, found.mermaidType, diagram, model, config)
}

/**
 * Maps an offset in the parsed text back to `(sourceText, sourceOffset)`,
 * replaying the preprocessing and encoding steps lazily on first use.
 */
private fun inSource(text: String, keepComments: Boolean): (Int) -> Pair<String, Int> {
    var steps: ArrayList<List<IntArray>>? = null
    var source = ""
    return { at: Int ->
        if (steps == null) {
            val s = ArrayList<List<IntArray>>()
            steps = s
            val pre = preprocess(text, s)
            // Only this replay runs cleanupComments on the comment-keeping text; its steps must
            // match how the parsed text was built, or offsets map back to the wrong source
            // position.
            encodeEntities(if (keepComments) pre.withComments else cleanupComments(pre.withComments, s), s)
            source = normalizeLineBreaks(text) + "\n"
        }
        // Steps are built once on the first call and reused, so offset mapping costs nothing
        // unless an error actually needs a location.
        source to inputOffset(steps!!, at)
    }
}

/**
 * Detect the diagram type of the given source.
 *
 * @param text Diagram source.
 * @return The canonical type, or `null` when nothing is detected.
 */
fun detectType(text: String): String? = detectDiagram(preprocess(text).text)?.type

/**
 * Whether the given source is a supported diagram type.
 *
 * @param text Diagram source.
 */
fun supports(text: String): Boolean = try {
    val type = detectType(text)
    // Detection alone is not enough: the type must also have a registered renderer.
    type != null && type in diagrams
} catch (_: Exception) {
    // Any exception or stack overflow during preprocessing or detection counts as unsupported
    // rather than propagating.
    false
} catch (_: StackOverflowError) {
    false
}

/**
 * Parse the given diagram source into a model.
 *
 * @param text Diagram source.
 * @param options Parse options.
 */
fun parse(text: String, options: ParseOptions = ParseOptions()): ParsedDiagramModel = guarded {
    val parsed = parseSource(text, options.limit, options.maxEdges, options.config)
    ParsedDiagramModel(parsed.model, parsed.mermaidType, parsed)
}

/**
 * Detect, parse and render a diagram source.
 */
fun render(source: String, options: RenderOptions = RenderOptions()): RenderResult = guarded {
    renderParsed(parseSource(source, options.limit, options.maxEdges, options.config), options)
}

/**
 * Render an already-parsed diagram model.
 */
fun render(source: ParsedDiagramModel, options: RenderOptions = RenderOptions()): RenderResult =
    guarded {
        renderParsed(source.parsed, options)
    }

private fun renderParsed(parsed: Parsed, options: RenderOptions): RenderResult {
    val type = parsed.type
    val mermaidType = parsed.mermaidType
    val diagram = parsed.diagram
    val config = parsed.config
    val section = diagram.section ?: type
    val sectionConfig = config[section]
    // Only an explicit false for useMaxWidth in the diagram's config section turns responsive
    // output off; a missing or non-map section keeps it on unless the caller sets responsive.
    val fixed = sectionConfig is Map<*, *> && sectionConfig["useMaxWidth"] == false
    val responsive = options.responsive ?: !fixed
    val resolve = options.icons
    val icons: ((String) -> String)? = if (resolve != null) {
        { name: String -> resolve(decodeEntities(name)) }
    } else {
        null
    }
    // Scope math support and the icon resolver to this render.
    val rendered =
        tagErrors(Detected(type, mermaidType)) {
            // Math is passed only to diagrams that declare math support; others render with null
            // even when the caller supplied it.
            withMath(if (diagram.math) options.math else null) {
                withIcons(icons) {
                    diagram.render(
                        parsed.model,
                        config,
                        options.copy(responsive = responsive, icons = icons),
                    )
                }
            }
        }
    val outputLimit = options.outputLimit ?: DEFAULT_OUTPUT_LIMIT
    // The output limit is checked after the full render, so an oversized diagram is still rendered
    // before it is rejected.
    if (rendered.svg.length > outputLimit) {
        throw PeleError(
            "Diagram output is longer than the limit of $outputLimit characters.",
            PeleErrorCode.LIMIT,
            PeleErrorInfo(type, mermaidType),
        )
    }
    // Decode HTML entities in link ids.
    val links =
        rendered.links.map { link ->
            val id = decodeEntities(link.id)
            // Identity comparison: if decoding returned the same string instance, the link is
            // reused instead of copied.
            if (id !== link.id) link.copy(id = id) else link
        }
    return RenderResult(type, mermaidType, rendered.svg, rendered.width, rendered.height, links)
}
