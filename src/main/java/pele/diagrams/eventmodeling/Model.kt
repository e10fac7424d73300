/*
 * Turns a parsed event modeling tree into a render model. buildEventModel first rejects duplicate
 * frame names. It then walks the frames in order: each kind keyword is mapped to a canonical kind,
 * the frame gets a lane from its group and namespace, and any attached data is normalised by
 * blockText. Relations come from explicit source frames or default to the nearest earlier frame in
 * another lane. Lanes are created on first use, shared through a map keyed by group and namespace,
 * and sorted by index at the end.
 */
package pele.diagrams.eventmodeling

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.titleValue
import pele.js.JsRegExp
import pele.js.cmp
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim
import pele.js.jsTrimEnd
import pele.js.jsTrimStart
import pele.locate
import kotlin.math.min

/**
 * Maps short and long type keywords to one canonical kind; a keyword missing here becomes "event"
 * at the lookup site.
 */
private val KINDS = mapOf(
    "ui" to "ui",
    "pcr" to "processor",
    "processor" to "processor",
    "rmo" to "readmodel",
    "readmodel" to "readmodel",
    "cmd" to "command",
    "command" to "command",
    "evt" to "event",
    "event" to "event",
)

/**
 * Each group holds a base lane index, a label for its un-namespaced lane and a prefix for
 * namespaced lanes; bases are 100 apart, so the first 99 namespaces of a group stay below the next
 * base.
 */
private val GROUPS: Map<String, GroupInfo> = mapOf(
    "trigger" to GroupInfo(0, "UI/Automation", "UI/A: "),
    "state" to GroupInfo(100, "Command/Read Model", "C/RM: "),
    "stream" to GroupInfo(200, "Events", "Stream: "),
)

/**
 * Kinds other than ui, processor and event, that is command and readmodel, fall into the state
 * group.
 */
private fun groupOf(kind: String): String = when (kind) {
    "ui", "processor" -> "trigger"
    "event" -> "stream"
    else -> "state"
}

private val RE_CR = JsRegExp("\\r", "g")
private val RE_LEADING = JsRegExp("^\\s+", "g")
/**
 * Matches a newline plus the whitespace after it, so indentation of continuation lines in accDescr
 * collapses to a bare newline.
 */
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

/**
 * Normalises a braced data block `{...}`: strips the braces, blank leading and trailing lines, the common
 * indentation and trailing whitespace of each line.
 */
private fun blockText(raw: String): String {
    val open = raw.indexOf('{')
    val close = raw.lastIndexOf('}')
    // Without any '{', the first and last characters are dropped; a '}' before the '{', or a
    // braceless string under two characters, gives an empty block.
    val inner = when {
        open != -1 && close > open -> raw.jsSlice(open + 1, close)
        open == -1 && raw.length >= 2 -> raw.jsSlice(1, -1)
        else -> ""
    }
    val lines = inner.jsReplace(RE_CR, "").jsSplit("\n").toMutableList()
    while (lines.size > 0 && lines[0].jsTrim() == "") lines.removeAt(0)
    while (lines.size > 0 && lines[lines.size - 1].jsTrim() == "") lines.removeAt(lines.size - 1)
    var indent = Double.POSITIVE_INFINITY
    // Takes the smallest leading-whitespace width over non-blank lines, e.g. lines indented 4 and
    // 6 give 4, leaving the second with 2 spaces.
    for (l in lines) if (l.jsTrim() != "") indent = min(indent, (l.length - l.jsTrimStart().length).toDouble())
    // Blank interior lines shorter than the indent are clamped to their own length, so slicing
    // leaves them empty.
    return lines.joinToString("\n") { l -> l.jsSlice(min(indent, l.length.toDouble()).toInt()).jsTrimEnd() }
}

/**
 * Builds the Event Modeling model: namespaces from dotted entity names, lane grouping and relations
 * (duplicate frame IDs are fatal).
 */
fun buildEventModel(ast: EventModelAst, title: String?): EventModelingModel {
    val seen = mutableSetOf<String>()
    for (frame in ast.frames) {
        if (seen.contains(frame.name)) {
            val loc = locate(ast.source, frame.offset).line
            throw PeleError(
                "Duplicate event modeling frame ID \"${frame.name}\" on line $loc",
                PeleErrorCode.SEMANTIC,
                PeleErrorInfo("eventmodeling", line = loc),
            )
        }
        seen.add(frame.name)
    }

    val dataByName = mutableMapOf<String, String>()
    // The first data entity with a name wins; later ones with the same name are ignored.
    for (data in ast.dataEntities) if (!dataByName.containsKey(data.name)) dataByName[data.name] = data.dataBlockValue

    val laneByKey = mutableMapOf<String, EmLane>()
    val seqByGroup = mutableMapOf<String, Int>()
    // The un-namespaced lane takes the group's base index; each new namespace takes the next index
    // from base+1, so the first two namespaced event lanes get 201 and 202 in order of first use.
    fun lane(kind: String, ns: String?): EmLane {
        val group = groupOf(kind)
        val key = if (ns == null) group else "$group $ns"
        return laneByKey[key] ?: run {
            val g = GROUPS[group]!!
            val index = if (ns == null) g.first else (seqByGroup[group] ?: (g.first + 1)).also {
                seqByGroup[group] = it + 1
            }
            EmLane(index, if (ns == null) g.label else "${g.prefix}$ns", group, ns).also { laneByKey[key] = it }
        }
    }

    fun names(statements: List<EmGwtStatement>): List<String> = statements.map { it.entityIdentifier.refText }

    val boxes = mutableListOf<EmBox>()
    val byId = mutableMapOf<String, EmBox>()
    val relations = mutableListOf<EmRelation>()

    for (frame in ast.frames) {
        val parts = frame.entityIdentifier.jsSplit(".")
        // Only an identifier with exactly one dot is namespaced; with no dot or several dots the
        // whole identifier is the name.
        val ns = if (parts.size == 2) parts[0] else null
        val kind = KINDS[frame.modelEntityType] ?: "event"
        // The frame's position before it is appended, used to find earlier frames for default
        // linking.
        val order = boxes.size
        var text = frame.dataInlineValue?.let { blockText(it) }
        // A data reference that resolves replaces inline data; one that does not resolve leaves
        // the inline text.
        frame.dataReference?.let { ref -> dataByName[ref.refText]?.let { text = blockText(it) } }
        val box = EmBox(
            id = frame.name,
            kind = kind,
            entity = frame.entityIdentifier,
            name = if (parts.size == 2) parts[1] else frame.entityIdentifier,
            namespace = ns,
            reset = frame.type == "EmResetFrame",
            lane = lane(kind, ns),
            data = text,
            dataType = frame.dataType,
        )
        boxes.add(box)
        byId[box.id] = box

        if (frame.sourceFrames.isNotEmpty()) {
            // Only boxes built so far can match, and relations follow frame order, not listed
            // order; the set drops repeated source names.
            val ids = LinkedHashSet(frame.sourceFrames.map { it.refText })
            for (from in boxes) if (ids.contains(from.id)) relations.add(EmRelation(from, box))
        } else if (order > 0 && !box.reset) {
            // Default: link from the nearest earlier frame in another lane; none for the first or a reset frame
            for (j in order - 1 downTo 0) {
                // Identity comparison works because lane() returns one shared EmLane instance per
                // key.
                if (boxes[j].lane !== box.lane) {
                    relations.add(EmRelation(boxes[j], box))
                    break
                }
            }
        }
    }

    // A non-empty title from the source takes precedence over the title argument.
    val head = if (!ast.title.isNullOrEmpty()) titleValue(ast.title!!) else ast.title

    return EventModelingModel(
        type = "eventmodeling",
        title = if (!head.isNullOrEmpty()) head else title,
        accTitle = ast.accTitle?.takeIf { it.isNotEmpty() }?.let { accTitleValue(it).jsReplace(RE_LEADING, "") },
        accDescr = ast.accDescr?.takeIf { it.isNotEmpty() }?.let { accDescrValue(it).jsReplace(RE_INDENT, "\n") },
        boxes = boxes,
        lanes = laneByKey.values.sortedWith { a, b -> cmp((a.index - b.index).toDouble()) },
        relations = relations,
        notes = ast.noteEntities.map { n -> EmNote(n.sourceFrame.refText, blockText(n.dataBlockValue), n.dataType) },
        specifications = ast.gwtEntities.map { g ->
            EmSpecification(
                frame = g.sourceFrame.refText,
                given = names(g.givenStatements),
                `when` = names(g.whenStatements),
                then = names(g.thenStatements),
            )
        },
        entities = ast.modelEntities.map { it.name },
    )
}
