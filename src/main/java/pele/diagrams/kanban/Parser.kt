package pele.diagrams.kanban

import pele.diagrams.common.OutlineDb
import pele.diagrams.common.ScanTokens
import pele.diagrams.common.parseOutline
import pele.diagrams.common.tokenize

/** Kanban tokenize + parse over the shared outline grammar. */
internal fun tokenize(src: String): ScanTokens = tokenize(src, kanban = true)

/**
 * Kanban shares the outline grammar; trimming scan lines lets cards be indented freely.
 */
internal fun parseKanban(src: String, db: OutlineDb) {
    parseOutline(src, db, kanban = true)
}
