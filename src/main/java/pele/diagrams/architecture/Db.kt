package pele.diagrams.architecture

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace

/** Raise a semantic error attributed to the architecture diagram. */
internal fun fail(message: String): Nothing =
    throw PeleError(
        message,
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("architecture"),
    )

/**
 * Fill [db] from [ast]: title + descriptions first, then groups, then services, then junctions,
 * then edges, then alignments, so that parents and endpoints exist before they are referenced.
 */
internal fun populate(ast: ArchitectureAst, db: ArchitectureDb) {
    // Multi-line descriptions collapse each newline plus following indentation to one newline,
    // e.g. "a\n   b" becomes "a\nb".
    ast.accDescr?.let {
        if (it.isNotEmpty()) db.accDescr = it.jsReplace(RE_INDENT, "\n")
    }
    ast.accTitle?.let {
        // Strips leading whitespace only; empty values leave the existing field untouched.
        if (it.isNotEmpty()) db.accTitle = it.jsReplace(RE_LEADING, "")
    }
    ast.title?.let { if (it.isNotEmpty()) db.title = it }

    // Groups first so nodes and subgroups can name them as parents; a subgroup must follow its
    // parent in the list.
    for (g in ast.groups) db.addGroup(g.id, g.icon, g.title, g.`in`)
    for (s in ast.services) db.addService(s.id, s.icon, s.iconText, s.title, s.`in`)
    for (j in ast.junctions) db.addJunction(j.id, j.`in`)
    // Edges after all nodes so both endpoints exist when checked.
    for (e in ast.edges) {
        db.addEdge(ArchEdge(e.lhsId, e.lhsDir, e.lhsInto, e.lhsGroup, e.rhsId, e.rhsDir, e.rhsInto, e.rhsGroup, e.title))
    }
    // Copies the member list so the hint does not share the AST's list.
    for (al in ast.alignments) db.addLayoutHint(ArchLayoutHint(al.direction, ArrayList(al.members)))
}

private val RE_INDENT = JsRegExp("\\n\\s+", "g")
private val RE_LEADING = JsRegExp("^\\s+", "g")
