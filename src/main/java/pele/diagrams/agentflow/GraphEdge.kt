package pele.diagrams.agentflow

/** A rendering-ready agentflow edge. */
public class GraphEdge(
    public val id: String,
    public val isUserDefinedId: Boolean,
    public val start: String,
    public val end: String,
    public val type: String,
    public val label: String,
    public val labelType: String,
    public val thickness: String?,
    public val pattern: String?,
    public val minlen: Double?,
    public val classes: String,
    public val arrowTypeStart: String,
    public val arrowTypeEnd: String,
    public val cssCompiledStyles: List<String>,
    public val style: List<String>,
    public val animate: Any?,
    public val animation: Any?,
    public val curve: String?,
    public val metadata: Map<String, Any?>?,
)
