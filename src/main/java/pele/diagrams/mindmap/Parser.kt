package pele.diagrams.mindmap

import pele.diagrams.common.OutlineDb
import pele.diagrams.common.ScanTokens
import pele.diagrams.common.parseOutline
import pele.diagrams.common.tokenize

/** Scans mindmap source with the shared outline scanner. */
fun tokenize(src: String): ScanTokens = tokenize(src, kanban = false)

/** Parses `mindmap` source into [db] via the shared outline scanner. */
fun parseMindmap(src: String, db: OutlineDb) = parseOutline(src, db, kanban = false)
