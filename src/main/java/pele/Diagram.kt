package pele

/**
 * Contract for a diagram type. A [Diagram] parses diagram source into a model,
 * and renders that model into SVG.
 *
 * @param Model The parsed diagram model type produced by [parse].
 */
interface Diagram<Model> {
    /** Canonical diagram type, e.g. `usecase`. */
    val type: String

    /** Config section used by the render path; defaults to [type] when null. */
    val section: String? get() = null

    /** Whether preprocessing keeps `%%` comments before parsing. */
    val keepComments: Boolean get() = false

    /** Whether math support is enabled while rendering. */
    val math: Boolean get() = false

    /**
     * Parse diagram source into a model.
     *
     * @param source Diagram source.
     * @param config Resolved config.
     * @param title Frontmatter title, or `null`.
     * @param lineOffset Line offset of [source] in the original source.
     * @param limits Parse safety limits.
     */
    fun parse(
        source: String,
        config: Map<String, Any?>,
        title: String?,
        lineOffset: Int,
        limits: ParseLimits,
    ): Model

    /**
     * Render a parsed model.
     *
     * @param model Parsed diagram model.
     * @param config Resolved config.
     * @param options Render options.
     */
    fun render(model: Model, config: Map<String, Any?>, options: RenderOptions): Rendered
}
