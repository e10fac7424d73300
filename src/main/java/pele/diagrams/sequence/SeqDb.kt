/*
 * Builds an in-memory model of a sequence diagram from the statement tree a grammar produces.
 * apply walks that tree in order and hands each statement to applyOne, which routes it to the add*
 * handlers by its type string. Those handlers append to the shared actors, boxes, messages and
 * notes collections. Every message, signal, note and numbering entry takes its id from the current
 * size of messages, so ids run "0", "1", "2" in the order statements arrive. Private state such as
 * currentBox, prevActor, active counts and lastCreated/lastDestroyed links each statement to the
 * ones before it, so the order of calls changes the result.
 */
package pele.diagrams.sequence

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.isTruthy
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsString
import pele.js.jsTrim
import pele.js.jsonParse
import pele.util.parseYaml

/**
 * Database for `sequence` diagrams. It owns its own mutable state (actors,
 * messages, active counts, ...) and exposes the grammar's named handlers.
 * [apply] accepts the statement tree the grammar builds.
 *
 * SeqDb holds both the pure model ([SequenceModel]) and its mutating constructor
 * ([SeqBuilder]).
 *
 * [options] carries the wrap defaults ([SeqDbOptions]).
 */
public class SeqDb(options: SeqDbOptions = SeqDbOptions()) : SequenceModel, SeqBuilder {

    override val type: String = "sequence"

    /**
     * Keyed by actor id; LinkedHashMap keeps declaration order, and re-declaring an id replaces
     * the value in place without moving its position.
     */
    override val actors: LinkedHashMap<String, SeqActor> = LinkedHashMap()
    /**
     * Maps a created actor id to messages.size at creation, which is the index the next message
     * will get.
     */
    override val createdActors: LinkedHashMap<String, Int> = LinkedHashMap()
    override val destroyedActors: LinkedHashMap<String, Int> = LinkedHashMap()
    override val boxes: ArrayList<SeqBox> = ArrayList()
    override val messages: ArrayList<SeqMessage> = ArrayList()
    override val notes: ArrayList<SeqNote> = ArrayList()
    override var title: String? = null

    private var accTitleValue: String? = null
    override val accTitle: String? get() = accTitleValue

    private var accDescrValue: String? = null
    override val accDescr: String? get() = accDescrValue

    override fun setAccTitle(text: String) {
        accTitleValue = jsReplace(text, RE_LEADING, "")
    }

    override fun setAccDescription(text: String) {
        accDescrValue = jsReplace(text, RE_INDENT, "\n")
    }

    override fun setDiagramTitle(text: String) {
        title = text
    }

    /** parseMessage: `{ text, wrap }` via extractWrap. */
    override fun parseMessage(str: String): SeqText = extractWrap(str)

    /**
     * parseBoxData: split into color and name; default color "transparent";
     * if the first segment isn't a valid CSS color, it falls back to
     * ("transparent", all-name).
     */
    override fun parseBoxData(str: String): SeqBoxData {
        // When the color segment is not accepted by isCssColor, the whole trimmed input becomes
        // the name, so nothing is lost. A name left empty after extractWrap becomes null.
        val match = splitBox(str)
        var textColor = if (match != null && match.first != "") jsTrim(match.first) else "transparent"
        var text = if (match != null && match.second != "") jsTrim(match.second) else null

        if (!isCssColor(textColor)) {
            textColor = "transparent"
            text = jsTrim(str)
        }

        if (text == null) {
            return SeqBoxData(text = null, color = textColor, wrap = null)
        }

        val detectedWrap = extractWrap(text)
        val finalText = if (detectedWrap.text == "") null else detectedWrap.text
        return SeqBoxData(text = finalText, color = textColor, wrap = detectedWrap.wrap)
    }

    /**
     * Each new box becomes currentBox, so actors declared until the next boxEnd statement are
     * placed in it.
     */
    public fun addBox(data: SeqBoxData) {
        val name = data.text
        val wrap = data.wrap
        val box = SeqBox(
            name,
            wrap ?: autoWrap(),
            data.color,
            mutableListOf(),
        )
        currentBox = box
        boxes.add(box)
    }

    public fun addActor(
        id: String,
        name: String,
        descriptionIn: SeqText?,
        typeIn: String?,
        metadata: String? = null,
    ) {
        var desc = descriptionIn
        var draw = typeIn
        var config: Any? = null
        var doc: Any? = null
        if (metadata != null) {
            // Single-line metadata is wrapped in braces so it parses as a flow mapping; for
            // example "type: database" becomes "{\ntype: database\n}". Multi-line metadata only
            // gets a trailing newline.
            val normalized = if (metadata.contains('\n')) "$metadata\n" else "{\n$metadata\n}"
            try {
                doc = parseYaml(normalized)
            } catch (e: Exception) {
                // Any parser failure is reported as a syntax error naming the participant, with
                // the parser's own message appended.
                throw PeleError(
                    "Config of participant \"$id\" is not valid YAML. ${e.message}",
                    PeleErrorCode.SYNTAX,
                    PeleErrorInfo("sequence"),
                )
            }
            config = doc
        }

        // Only a mapping result is consulted; a scalar or list leaves cfg null, so neither type
        // nor alias applies.
        val cfg = config as? Map<*, *>
        val type = if (cfg != null && cfg.containsKey("type")) cfg["type"] else null
        val alias = if (cfg != null && cfg.containsKey("alias")) cfg["alias"] else null
        if (type != null) {
            draw = jsString(type)
        }

        // An alias replaces the description only when none was given or it just repeats the name,
        // and the existing wrap flag is kept.
        if (isTruthy(alias) && (desc == null || desc.text == name)) {
            desc = SeqText(text = jsString(alias), wrap = desc?.wrap)
        }

        // On redeclaration the actor keeps its first box. A conflicting second box is rejected,
        // and the actor is left untouched when the name matches and no description is given.
        val existing = actors[id]
        if (existing != null) {
            val currentBox = currentBox
            val prevBox = existing.box
            if (currentBox != null && prevBox != null && currentBox !== prevBox) {
                fail(
                    "A same participant should only be defined in one Box: ${existing.name} " +
                        "can't be in '${prevBox.name ?: "undefined"}' and in '${currentBox.name ?: "undefined"}' " +
                        "at the same time."
                )
            }
            val actualBox = prevBox ?: currentBox
            existing.box = actualBox
            if (name == existing.name && desc == null) return
        }

        // The given description is used only when a draw type is also known; otherwise the name
        // doubles as the description.
        val finalDesc = if (desc == null || draw == null) SeqText(text = name, wrap = null) else desc
        val cb = currentBox
        val finalBox = existing?.box ?: cb

        actors[id] = SeqActor(
            box = finalBox,
            name = name,
            description = finalDesc.text,
            wrap = finalDesc.wrap ?: autoWrap(),
            prevActor = prevActor,
            links = mutableMapOf(),
            properties = mutableMapOf(),
            type = draw ?: "participant",
        )

        // Links the previous actor forward to this one, so actors form a chain through prevActor
        // and nextActor in declaration order.
        val prevId = prevActor
        if (!prevId.isNullOrEmpty()) {
            val prev = actors[prevId]
            if (prev != null) prev.nextActor = id
        }
        cb?.actorKeys?.add(id)
        prevActor = id
    }

    /**
     * The answer value is stored as given, and wrap falls back to autoWrap when the text carries
     * none.
     */
    public fun addMessage(from: String, to: String, message: SeqText, answer: Any?) {
        messages.add(
            SeqMessage(
                id = messages.size.toString(),
                from = from,
                to = to,
                message = message.text,
                wrap = message.wrap ?: autoWrap(),
                answer = answer,
            )
        )
    }

    public fun addSignal(
        from: String? = null,
        to: String? = null,
        message: SeqText? = null,
        type: Int? = null,
        activate: Boolean = false,
        centralConnection: Int? = null,
    ): Boolean {
        // active counts how many activations are open for each participant. For example, two
        // starts on "A" give 2, two ends bring it back to 0, and a third end finds 0 and hits the
        // fail branch.
        when (type) {
            // activation start
            17 -> {
                if (!from.isNullOrEmpty()) active[from] = (active[from] ?: 0) + 1
            }
            // activation end
            18 -> {
                val count = if (!from.isNullOrEmpty()) (active[from] ?: 0) else 0
                if (count < 1) {
                    fail("Trying to inactivate an inactive participant (${from ?: "undefined"})")
                }
                // Decrements only for a non-null sender; the counter is not removed at zero.
                if (from != null) active[from] = count - 1
            }
            else -> {}
        }

        messages.add(
            SeqMessage(
                id = messages.size.toString(),
                from = from,
                to = to,
                message = message?.text ?: "",
                wrap = message?.wrap ?: autoWrap(),
                type = type,
                activate = activate,
                centralConnection = centralConnection ?: 0,
            )
        )
        // Always returns true; the boolean carries no success information.
        return true
    }

    public fun addNote(actor: Any, placement: Int, message: SeqText) {
        val wrap = message.wrap ?: autoWrap()
        // A single actor id gives a note spanning one participant. Any other value must be a list
        // of at least two ids, and the first two become the message's from and to.
        val startAndEnd: List<String> = if (actor is String) {
            listOf(actor, actor)
        } else {
            @Suppress("UNCHECKED_CAST")
            actor as List<String>
        }
        // The note keeps the original actor value, string or list, while the paired message gets
        // the resolved endpoints.
        val note = SeqNote(actor = actor, placement = placement, message = message.text, wrap = wrap)
        notes.add(note)
        messages.add(
            SeqMessage(
                id = messages.size.toString(),
                from = startAndEnd[0],
                to = startAndEnd[1],
                message = message.text,
                wrap = wrap,
                type = 2,
                placement = placement,
            )
        )
    }

    public fun addLinks(actorId: String, text: SeqText) {
        // Unknown actor ids are ignored here and in the other link, property and detail handlers.
        val actor = actors[actorId] ?: return
        try {
            val parsed = jsonParse(text.text)
            // Parsed keys are merged into the existing links, so a later statement overwrites
            // earlier values under the same key.
            for ((k, v) in entries(parsed)) {
                actor.links[k] = v
            }
        } catch (e: Exception) {
            // malformed JSON fragment is ignored
        }
    }

    public fun addALink(actorId: String, text: SeqText) {
        val actor = actors[actorId] ?: return
        // Splits the text at the first '@', storing the trimmed text ahead of it as the link key
        // and the trimmed remainder after it as the value.
        val sep = text.text.indexOf('@')
        actor.links[jsTrim(jsSlice(text.text, 0, sep - 1))] = jsTrim(jsSlice(text.text, sep + 1))
    }

    public fun addProperties(actorId: String, text: SeqText) {
        val actor = actors[actorId] ?: return
        try {
            val props = jsonParse(text.text)
            for ((k, v) in entries(props)) {
                actor.properties[k] = v
            }
        } catch (e: Exception) {
            // malformed JSON fragment is ignored
        }
    }

    public fun addDetails(actorId: String, text: SeqText) {
        val actor = actors[actorId] ?: return
        // Replaces any earlier details instead of merging.
        actor.details = text.text
    }

    // Iterative pre-order walk of the grammar's nested statement tree; each
    // statement is dispatched onto the category methods above.
    override fun apply(doc: Any) {
        // stack holds the lists being walked and indices the next child position in each. For
        // example [A, [B, C], D] applies A, B, C, then D. Null and string entries are skipped; any
        // other non-list value is treated as a SeqStatement.
        val stack = ArrayList<Any>()
        val indices = ArrayList<Int>()
        var next: Any? = doc
        while (true) {
            if (next != null) {
                if (next is List<*>) {
                    stack.add(next)
                    indices.add(0)
                } else if (next !is String) {
                    applyOne(next as SeqStatement)
                }
            }
            val depth = stack.size - 1
            if (depth < 0) break
            @Suppress("UNCHECKED_CAST")
            val container = stack[depth] as List<Any?>
            if (indices[depth] < container.size) {
                val child = container[indices[depth]]
                indices[depth] = indices[depth] + 1
                next = child
            } else {
                // Pops a finished list so the walk continues in its parent; the loop ends once the
                // outermost list is done.
                stack.removeAt(stack.size - 1)
                indices.removeAt(indices.size - 1)
                next = null
            }
        }
    }

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    private fun applyOne(s: SeqStatement) {
        val actor = s.actor as? String
        when (s.type) {
            "addParticipant" -> addActor(actor!!, actor, s.description, s.draw, s.config)
            "createParticipant" -> {
                // Any earlier use of the id, even a destroyed actor, blocks creation, because
                // actors never drops entries.
                if (actors.containsKey(actor!!)) {
                    fail(
                        "It is not possible to have actors with the same id, " +
                            "even if one is destroyed before the next is created. " +
                            "Use 'AS' aliases to simulate the behavior"
                    )
                }
                // Remembers the created actor so the next addMessage can check that it targets it.
                lastCreated = actor
                addActor(actor, actor, s.description, s.draw, s.config)
                createdActors[actor] = messages.size
            }
            "destroyParticipant" -> {
                lastDestroyed = actor
                // Records the index of the next message, which must involve this actor.
                destroyedActors[actor!!] = messages.size
            }
            "addLinks" -> addLinks(actor!!, s.text!!)
            "addALink" -> addALink(actor!!, s.text!!)
            "addProperties" -> addProperties(actor!!, s.text!!)
            "addDetails" -> addDetails(actor!!, s.text!!)
            "addMessage" -> {
                val created = lastCreated
                val destroyed = lastDestroyed
                // A pending creation is checked before a pending destruction, and each is cleared
                // by the first message that follows. That message must point to the created actor,
                // or have the destroyed actor as its sender or receiver.
                if (!created.isNullOrEmpty()) {
                    if (s.to != created) {
                        fail(
                            "The created participant $created does not have an " +
                                "associated creating message after its declaration. Please check the sequence diagram."
                        )
                    }
                    lastCreated = null
                } else if (!destroyed.isNullOrEmpty()) {
                    if (s.to != destroyed && s.from != destroyed) {
                        fail(
                            "The destroyed participant $destroyed does not have an " +
                                "associated destroying message after its declaration. Please check the sequence diagram."
                        )
                    }
                    lastDestroyed = null
                }
                // A missing activate flag counts as false.
                addSignal(s.from, s.to, s.msg, s.signalType, s.activate == true, s.centralConnection)
            }
            "boxStart" -> addBox(s.boxData!!)
            "boxEnd" -> currentBox = null
            "sequenceIndex" -> {
                // Numbering settings travel in messages as a payload with no endpoints, so they
                // apply at their position in the message order.
                messages.add(
                    SeqMessage(
                        id = messages.size.toString(),
                        from = null,
                        to = null,
                        message = SeqNumbering(
                            start = s.sequenceIndex,
                            step = s.sequenceIndexStep,
                            visible = s.sequenceVisible == true,
                        ),
                        wrap = false,
                        type = s.signalType,
                    )
                )
            }
            "addNote" -> addNote(s.actor!!, s.placement!!, s.text!!)
            "loopStart" -> addSignal(null, null, s.loopText as SeqText, s.signalType)
            "rectStart" -> addSignal(null, null, s.color, s.signalType)
            "breakStart" -> addSignal(null, null, s.breakText, s.signalType)
            "optStart" -> addSignal(null, null, s.optText, s.signalType)
            "altStart" -> addSignal(null, null, s.altText, s.signalType)
            "else" -> addSignal(null, null, s.altText, s.signalType)
            "parStart" -> addSignal(null, null, s.parText, s.signalType)
            "and" -> addSignal(null, null, s.parText, s.signalType)
            "criticalStart" -> addSignal(null, null, s.criticalText, s.signalType)
            "option" -> addSignal(null, null, s.optionText, s.signalType)
            "loopEnd", "rectEnd", "breakEnd", "optEnd", "altEnd", "parEnd", "criticalEnd" ->
                addSignal(null, null, null, s.signalType)
            "activeStart" -> addSignal(actor, null, null, s.signalType)
            "activeEnd" -> addSignal(actor, null, null, s.signalType)
            "centralConnection" -> addSignal(actor, null, null, s.signalType)
            "centralConnectionReverse" -> addSignal(actor, null, null, s.signalType)
        }
    }

    // --- internal constructor state -----------------------------------------
    private val active: MutableMap<String, Int> = mutableMapOf()

    /**
     * Id of the most recently declared actor, used to chain the next one.
     */
    private var prevActor: String? = null
    private var currentBox: SeqBox? = null

    /**
     * Set by createParticipant and destroyParticipant and cleared by the next addMessage.
     */
    private var lastCreated: String? = null
    private var lastDestroyed: String? = null

    // Wrap defaults carried in [SeqDbOptions]; an explicit wrap setting wins
    // over the sequence-level one.
    private var wrapEnabled: Boolean? = options.wrap
    private var sequenceWrap: Boolean = options.sequenceWrap ?: false

    /**
     * An explicit wrap option wins, even when false. Otherwise the sequence-level value applies,
     * which defaults to false, so wrap=null with sequenceWrap=true gives true.
     */
    public fun autoWrap(): Boolean = wrapEnabled ?: sequenceWrap
}
