/*
 * Maps preprocessed diagram source to a canonical type and a Mermaid type name by testing an
 * ordered list of regular-expression rules against the start of the text. Each rule pairs a
 * canonical type and a Mermaid type with a pattern anchored by ^ that allows leading whitespace,
 * and a few rules match case-insensitively with the "i" flag. Order matters because prefixes
 * overlap: "flowchart-elk" would also match the general graph|flowchart rule, so it is listed
 * first. Several Mermaid types share one canonical type, as with the four railroad variants and
 * the two flowchart variants. detectDiagram returns the first match as a Detected, and detect
 * keeps only its canonical type.
 */
package pele

import pele.js.JsRegExp

/** Detection rules, checked in order; the first match wins. */
private val DETECTORS: List<Triple<String, String, JsRegExp>> = listOf(
    // Kept before the general flowchart rule so it matches first.
    Triple("flowchart", "flowchart-elk", JsRegExp("^\\s*flowchart-elk")),
    Triple("mindmap", "mindmap", JsRegExp("^\\s*mindmap")),
    Triple("architecture", "architecture", JsRegExp("^\\s*architecture")),
    Triple("agentflow", "agentflow", JsRegExp("^\\s*agentflow-beta\\b")),
    Triple("c4", "c4", JsRegExp("^\\s*(?:C4Context|C4Container|C4Component|C4Dynamic|C4Deployment)")),
    Triple("kanban", "kanban", JsRegExp("^\\s*kanban")),
    Triple("class", "classDiagram", JsRegExp("^\\s*classDiagram")),
    Triple("er", "er", JsRegExp("^\\s*erDiagram")),
    Triple("gantt", "gantt", JsRegExp("^\\s*gantt")),
    Triple("info", "info", JsRegExp("^\\s*info")),
    Triple("pie", "pie", JsRegExp("^\\s*pie")),
    Triple("requirement", "requirement", JsRegExp("^\\s*requirement(Diagram)?")),
    Triple("sequence", "sequence", JsRegExp("^\\s*sequenceDiagram")),
    Triple("swimlane", "swimlane", JsRegExp("^\\s*swimlane-beta\\b")),
    Triple("flowchart", "flowchart-v2", JsRegExp("^\\s*(graph|flowchart)")),
    Triple("timeline", "timeline", JsRegExp("^\\s*timeline")),
    Triple("gitGraph", "gitGraph", JsRegExp("^\\s*gitGraph")),
    Triple("state", "stateDiagram", JsRegExp("^\\s*stateDiagram")),
    Triple("journey", "journey", JsRegExp("^\\s*journey")),
    Triple("quadrantChart", "quadrantChart", JsRegExp("^\\s*quadrantChart")),
    Triple("sankey", "sankey", JsRegExp("^\\s*sankey(-beta)?")),
    Triple("packet", "packet", JsRegExp("^\\s*packet(-beta)?")),
    Triple("xychart", "xychart", JsRegExp("^\\s*xychart(-beta)?")),
    Triple("block", "block", JsRegExp("^\\s*block(-beta)?")),
    Triple("eventmodeling", "eventmodeling", JsRegExp("^\\s*eventmodeling")),
    Triple("treeView", "treeView", JsRegExp("^\\s*treeView-beta")),
    Triple("radar", "radar", JsRegExp("^\\s*radar-beta")),
    Triple("ishikawa", "ishikawa", JsRegExp("^\\s*ishikawa(-beta)?\\b", "i")),
    Triple("treemap", "treemap", JsRegExp("^\\s*treemap")),
    Triple("railroad", "railroad", JsRegExp("^\\s*railroad-beta", "i")),
    Triple("railroad", "railroadEbnf", JsRegExp("^\\s*railroad-ebnf-beta", "i")),
    Triple("railroad", "railroadAbnf", JsRegExp("^\\s*railroad-abnf-beta", "i")),
    Triple("railroad", "railroadPeg", JsRegExp("^\\s*railroad-peg-beta", "i")),
    Triple("venn", "venn", JsRegExp("^\\s*venn-beta")),
    Triple("wardley", "wardley", JsRegExp("^\\s*wardley-beta", "i")),
    Triple("cynefin", "cynefin", JsRegExp("^\\s*cynefin-beta(?:[\\s:]|$)")),
    Triple("usecase", "usecase", JsRegExp("^\\s*usecase-beta(?:\\s|$)")),
)

/**
 * Detect a diagram type from preprocessed diagram source.
 *
 * @return The detected type, or `null` when nothing is detected.
 */
fun detectDiagram(cleaned: String): Detected? {
    // Rules are tried in list order, so an earlier, more specific prefix shadows a later general
    // one; for example, "flowchart-elk TD" yields Detected("flowchart", "flowchart-elk") before
    // the graph|flowchart rule is reached.
    for ((type, mermaidType, re) in DETECTORS) {
        // The first matching rule returns at once, and later rules are not consulted even if they
        // would also match.
        if (re.test(cleaned)) return Detected(type, mermaidType)
    }
    // Reached for empty text or text whose leading word matches no rule; parseSource turns this
    // into an UNSUPPORTED_DIAGRAM error, and supports reports false.
    return null
}

/** Detect a diagram type from preprocessed diagram source. */
fun detect(cleaned: String): String? = detectDiagram(cleaned)?.type
