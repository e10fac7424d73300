/*
 * Turns sequence diagram source into a nested list of statements and hands it to SeqBuilder.apply.
 * tokenize yields parallel lists of token types, texts and start offsets, and every helper reads
 * and advances one shared IntRef cursor, so each must leave it just past what it consumed.
 * parseSequence dispatches on the current token type and calls helpers for participants, signals,
 * notes, menus and autonumber. A block keyword pushes the current ParseFrame and opens a new one;
 * the matching end token calls parseSequenceClose, which wraps the block in start/end statements
 * (folding else/and/option sections through parseSequenceFold) and appends the result to the
 * parent. Any unexpected token goes to parseSequenceFail, which throws a syntax error at that
 * token's start offset.
 */
package pele.diagrams.sequence

import kotlin.jvm.internal.Ref
import pele.syntaxError
import pele.js.jsNumber
import pele.js.jsSubstring
import pele.js.jsTrim

/**
 * Parser for the sequence diagram grammar. One loop parses the whole
 * document; open blocks are kept on an explicit stack instead of recursion.
 */

// SIGNAL[tokenType] = signal type of an arrow token, or -1 if not an arrow
private val SIGNAL = IntArray(79) { -1 }.also {
    // Every index from 53 to 78 is filled, so any other token type keeps -1, and
    // parseSequenceSignal rejects it with the SIGNAL_TOKENS message. The array size of 79 covers
    // indices 0 through 78.
    it[53] = 5; it[54] = 6; it[55] = 0; it[57] = 1; it[56] = 33; it[58] = 34;
    it[59] = 3; it[60] = 4; it[61] = 24; it[62] = 25; it[63] = 41; it[64] = 42;
    it[65] = 43; it[66] = 44; it[67] = 51; it[68] = 52; it[69] = 53; it[70] = 54;
    it[71] = 45; it[72] = 46; it[73] = 47; it[74] = 48; it[75] = 55; it[76] = 56;
    it[77] = 57; it[78] = 58
}

// BLOCK[tokenType] = block kind (1..8) of a block-opening token, or -1
private val BLOCK = IntArray(79) { -1 }.also {
    // The kinds are the ones parseSequenceClose switches on. Tokens 25 and 26 share kind 7 and
    // differ only in the start signal type chosen when the block opens.
    it[21] = 2; it[22] = 3; it[23] = 4; it[28] = 5;
    it[24] = 6; it[25] = 7; it[26] = 7; it[27] = 8;
    // Kind 1 is the box, and the main loop gives it a restricted grammar.
    it[6] = 1
}

/**
 * This is the expected-token list reported when the token after the sender is not found in SIGNAL.
 */
private const val SIGNAL_TOKENS =
    "'SOLID_OPEN_ARROW', 'DOTTED_OPEN_ARROW', 'SOLID_ARROW', 'DOTTED_ARROW', " +
    "'SOLID_CROSS', 'DOTTED_CROSS', 'SOLID_POINT', 'DOTTED_POINT'"

/** Parse a sequence diagram source into the builder db. */
fun parseSequence(src: String, db: SeqBuilder) {
    // types, texts and starts are indexed by the same token position, and starts holds offsets
    // into src that are used only for error positions.
    val tokens = tokenize(src)
    val types = tokens.types
    val texts = tokens.texts
    val starts = tokens.starts
    // The cursor is a Ref so that helpers can advance it and the caller sees the new position.
    val i = Ref.IntRef()
    // After skipping leading NEWLINE tokens, the document must begin with the start token (type
    // 4), or parsing fails.
    while (types[i.element] == 3) i.element++  // leading NEWLINEs
    parseSequenceExpect(types, i, texts, src, starts, 4)  // start

    // Enclosing blocks; the innermost open block is `frame`.
    val stack = ArrayList<ParseFrame>()
    // The root frame has kind 0 with no label. Only the EOF branch may finish it, and an END token
    // is rejected while it is current.
    var frame = ParseFrame(0, "", 0, arrayListOf<Any?>(), null)
    while (true) {
        // Both values are read again on every pass, because a pop or a section switch can replace
        // frame or frame.list.
        val t = types[i.element]
        val list = frame.list
        // Inside a box, any token other than a participant, END or NEWLINE fails at once.
        if (frame.kind == 1) {  // box: only participants and boxTerm allowed
            when (t) {
                32, 34, 35 ->
                    list.add(parseSequenceParticipant(types, i, db, texts, src, starts))
                8 -> {  // boxTerm: pop the box and continue the parent block
                    i.element++
                    val done = parseSequenceClose(db, frame)
                    // The finished box list becomes a single nested element of the parent's list.
                    frame = stack.removeAt(stack.size - 1)
                    frame.list.add(done)
                }
                // A box accepts only token 3 as a blank line, while the outer grammar also accepts
                // 2.
                3 -> { list.add(arrayListOf<Any?>()); i.element++ }  // blank lines → empty list
                else -> parseSequenceFail(types, i, src, starts,
                    "'end', 'NEWLINE', 'participant', 'participant_actor', 'destroy'")
            }
            // The continue keeps box tokens out of the general dispatch below.
            continue
        }
        when (t) {
            0 -> {  // EOF
                // Reaching EOF while any block is still open fails with "Expecting 'end'".
                if (frame.kind != 0) parseSequenceFail(types, i, src, starts, "'end'")
                // The whole tree of nested lists and statements is applied in a single call, only
                // after parsing has succeeded.
                db.apply(list)
                return
            }
            2, 3 -> { list.add(arrayListOf<Any?>()); i.element++ }  // blank lines → empty list
            // The next token must start a participant declaration, and its resulting statement is
            // retyped as a creation.
            5 -> {  // `create participant` / `create actor`
                i.element++
                val c = types[i.element]
                if (c != 32 && c != 34 && c != 35)
                    parseSequenceFail(types, i, src, starts,
                        "'participant', 'participant_actor', 'destroy'")
                val stmt = parseSequenceParticipant(types, i, db, texts, src, starts)
                // This overrides whatever type parseSequenceParticipant set, including on its
                // destroy path.
                stmt.type = "createParticipant"
                list.add(stmt)
            }
            8 -> {  // END: close the block and continue in the parent
                // An END token with no open block is a syntax error.
                if (frame.kind == 0)
                    parseSequenceFail(types, i, src, starts, "'NEWLINE', 'EOF'")
                i.element++
                val done = parseSequenceClose(db, frame)
                // The closed block's list is appended to the parent as a single nested element.
                frame = stack.removeAt(stack.size - 1)
                frame.list.add(done)
            }
            9 -> list.add(parseSequenceAutonumber(i, types, texts, src, starts))
            12, 13 -> {  // activate / deactivate
                i.element++
                val a = parseSequenceActor(types, i, texts, src, starts)
                parseSequenceExpect(types, i, texts, src, starts, 3)
                val actor = a.actor
                // Token 12 yields an activeStart statement with signal 17, and token 13 yields
                // activeEnd with signal 18. Both must be followed by a NEWLINE.
                list.add(if (t == 12) SeqStatement("activeStart",
                    actor, signalType = 17) else SeqStatement("activeEnd", actor, signalType = 18))
            }
            14, 15 ->  // title / title:
                list.add(run {
                    // A fixed count of leading characters is dropped, 6 for token 14 and 7 for
                    // token 15. The title is not trimmed, unlike accTitle and accDescr.
                    val title = jsSubstring(texts[i.element++], if (t == 14) 6 else 7)
                    db.setDiagramTitle(title)
                    title
                })
            16 -> {  // accTitle
                i.element++
                list.add(jsTrim(parseSequenceExpect(types, i, texts, src, starts, 17)).also {
                    db.setAccTitle(it)
                })
            }
            18 -> {  // accDescr
                i.element++
                list.add(jsTrim(parseSequenceExpect(types, i, texts, src, starts, 19)).also {
                    db.setAccDescription(it)
                })
            }
            20 -> {  // accDescription single line (always a string)
                list.add(jsTrim(texts[i.element++]).also { db.setAccDescription(it) })
            }
            29, 30, 31 -> {  // option / and / else
                // The divider token must match the innermost block: 30 requires kind 7, 31
                // requires 6 and 29 requires 8. Otherwise the parse fails.
                val kind = frame.kind  // 6 = alt, 7 = par, 8 = critical
                val expect = when (t) { 30 -> 7; 31 -> 6; else -> 8 }
                if (kind != expect) parseSequenceFail(types, i, src, starts, "'end'")
                i.element++
                val text = parseSequenceExpect(types, i, texts, src, starts, 7)
                // The sections list is created lazily and alternates the finished section list
                // with the label of the section that follows it.
                val sections = frame.sections ?: ArrayList<Any?>().also { frame.sections = it }
                sections.add(list)
                sections.add(text)
                // The new section list has no leading placeholder, because only the first
                // section's slot 0 is overwritten on close.
                frame.list = arrayListOf()
            }
            32, 34, 35 ->  // participant / participant_actor / destroy
                list.add(parseSequenceParticipant(types, i, db, texts, src, starts))
            36 -> {  // note left of / right of / over
                list.add(parseSequenceNote(i, types, texts, src, starts, db))
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            38 -> {  // links {json}
                list.add(parseSequenceMenu(i, types, texts, src, starts, db, "addLinks"))
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            39 -> {  // `link ACTOR ...`, or a signal whose sender is this token
                // Token 39 followed by another 39 or a 48 is read as a link menu. Otherwise token
                // 39 is itself the sender of a signal.
                if (types[i.element + 1] == 39 || types[i.element + 1] == 48) {
                    list.add(parseSequenceMenu(i, types, texts, src, starts, db, "addALink"))
                } else {
                    list.add(parseSequenceSignal(types, i, src, starts, texts, db,
                        parseSequenceActor(types, i, texts, src, starts)))
                }
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            48 -> {  // "actor"
                list.add(parseSequenceSignal(types, i, src, starts, texts, db,
                    parseSequenceActor(types, i, texts, src, starts)))
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            40 -> {  // properties {json}
                list.add(parseSequenceMenu(i, types, texts, src, starts, db, "addProperties"))
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            41 -> {  // details {json}
                list.add(parseSequenceMenu(i, types, texts, src, starts, db, "addDetails"))
                parseSequenceExpect(types, i, texts, src, starts, 3)
            }
            6, 21, 22, 23, 24, 25, 26, 27, 28 -> {  // box / loop / rect / opt / alt / par ...
                // The block label must come next as token 7, and the parse fails if it is missing.
                i.element++
                val text = parseSequenceExpect(types, i, texts, src, starts, 7)
                stack.add(frame)
                // The current frame is pushed before being replaced. The new list starts with an
                // empty placeholder that parseSequenceClose overwrites with the start statement,
                // and only kind 7 reads startType (32 for token 26, 19 otherwise).
                frame = ParseFrame(BLOCK[t], text,
                    if (t == 26) 32 else 19, arrayListOf<Any?>(arrayListOf<Any?>()), null)
            }
            else -> parseSequenceFail(types, i, src, starts, "'NEWLINE', 'ACTOR', 'participant', 'note', 'end'")
        }
    }
}

/** Throw the syntax error for the current token. */
private fun parseSequenceFail(types: List<Int>, i: Ref.IntRef, src: String,
                              starts: List<Int>, expected: String): Nothing {
    // This function never returns, so callers need no code after it.
    val t = types[i.element]
    // Token type 1 produces a lexical error with an empty detail, instead of the usual
    // expected/got message.
    if (t == 1) throw syntaxError("sequence", src, starts[i.element], "", lexical = true)
    throw syntaxError("sequence", src, starts[i.element],
        "Expecting $expected, got '${TOKEN_NAMES[t]}'")
}

/** Consume a token of the given type, returning its text. */
private fun parseSequenceExpect(types: List<Int>, i: Ref.IntRef, texts: List<String>,
                                src: String, starts: List<Int>, type: Int): String {
    // On success the token's text is returned and the cursor moves one step. On a mismatch the
    // parse fails at the current token.
    if (types[i.element] != type)
        parseSequenceFail(types, i, src, starts, "'${TOKEN_NAMES[type]}'")
    return texts[i.element++]
}

/** ACTOR — consumes the token and wraps it in a statement. */
private fun parseSequenceActor(types: List<Int>, i: Ref.IntRef, texts: List<String>,
                               src: String, starts: List<Int>): SeqStatement {
    val t = types[i.element]
    // Both 48 and 39 are accepted as actor tokens.
    if (t != 48 && t != 39)
        parseSequenceFail(types, i, src, starts, "'ACTOR'")
    return SeqStatement("addParticipant", texts[i.element++])
}

/** text := MESSAGE; the first character of the trimmed token is dropped. */
private fun parseSequenceText2(db: SeqBuilder, types: List<Int>, i: Ref.IntRef,
                               texts: List<String>, src: String, starts: List<Int>): SeqText {
    // Example: the raw message ": hi " is trimmed to ": hi", and dropping its first character
    // gives " hi", which is what parseMessage receives.
    val raw = parseSequenceExpect(types, i, texts, src, starts, 52)
    return db.parseMessage(jsSubstring(jsTrim(raw), 1))
}

/** participant actor [alias] NEWLINE, or `destroy actor`. */
private fun parseSequenceParticipant(types: List<Int>, i: Ref.IntRef, db: SeqBuilder,
                                     texts: List<String>, src: String, starts: List<Int>): SeqStatement {
    // The keyword is consumed here, so the caller must leave the cursor on token 32, 34 or 35.
    val t = types[i.element++]
    if (t == 35) {  // destroy actor NEWLINE
        val a = parseSequenceActor(types, i, texts, src, starts)
        parseSequenceExpect(types, i, texts, src, starts, 3)
        a.type = "destroyParticipant"
        return a
    }
    val a = parseSequenceActor(types, i, texts, src, starts)
    // A config block is read only when the actor came from token 48 and is immediately followed by
    // token 49. It then requires 50 and then 51.
    if (types[i.element] == 49 && types[i.element - 1] == 48) {  // actor<config>
        i.element++
        a.config = jsTrim(parseSequenceExpect(types, i, texts, src, starts, 50))
        parseSequenceExpect(types, i, texts, src, starts, 51)
    }
    // Token 34 (and any other non-32 keyword that reaches this point) draws as an actor.
    a.draw = if (t == 32) "participant" else "actor"
    if (types[i.element] == 33) {  // AS text... NEWLINE
        i.element++
        val alias = parseSequenceExpect(types, i, texts, src, starts, 7)
        parseSequenceExpect(types, i, texts, src, starts, 3)
        // The alias is parsed as a message and stored as the description. Without AS, the line
        // must end right after the actor.
        a.description = db.parseMessage(alias)
    } else if (types[i.element] == 3) {
        i.element++
    } else {
        parseSequenceFail(types, i, src, starts, "'AS', 'NEWLINE'")
    }
    return a
}

/**
 * `ACTOR arrow [activation mark] ACTOR text`: returns the two participants,
 * the message and any activation or central connection statements.
 */
private fun parseSequenceSignal(types: List<Int>, i: Ref.IntRef, src: String, starts: List<Int>,
                                texts: List<String>, db: SeqBuilder, from: SeqStatement): Any {
    var cfrom = false
    // A 47 token before the arrow marks a central connection at the sender.
    if (types[i.element] == 47) { cfrom = true; i.element++ }   // central connection at the sender
    val st = SIGNAL[types[i.element]]
    if (st < 0) parseSequenceFail(types, i, src, starts, SIGNAL_TOKENS)
    i.element++
    var activate = false
    val nt = types[i.element]
    // After a sender mark, only 47 is consumed here. A 45 or 46 is then left in place, and
    // parseSequenceActor fails on it.
    if (nt == 47 || (!cfrom && (nt == 45 || nt == 46))) {  // activation mark after the arrow
        // activate is true only for 47. For 45 the message is flagged active later, in the when
        // block below.
        activate = nt == 47; i.element++
    }
    val to = parseSequenceActor(types, i, texts, src, starts)
    val msg = parseSequenceText2(db, types, i, texts, src, starts)
    // Both actor values come from token texts, so the String casts hold.
    val stmt = SeqStatement("addMessage", from = from.actor as String, to = to.actor as String,
        signalType = st, msg = msg)
    // The result holds the sender statement, the receiver statement, the message and then any
    // extra statements, in that order.
    val act = ArrayList<Any?>().apply { add(from); add(to); add(stmt) }
    when {
        cfrom -> {
            // With a sender mark, centralConnection is 61 when a receiver mark also follows and 60
            // otherwise. The reverse statement on the sender is always added.
            stmt.activate = activate; stmt.centralConnection = if (activate) 61 else 60
            if (activate) act.add(SeqStatement("centralConnection", to.actor,
                signalType = 59))
            act.add(SeqStatement("centralConnectionReverse", from.actor,
                signalType = 60))
        }
        // Token 45 activates the receiver, and token 46 deactivates the sender rather than the
        // receiver.
        nt == 45 -> {
            stmt.activate = true
            act.add(SeqStatement("activeStart", to.actor, signalType = 17))
        }
        nt == 46 -> act.add(SeqStatement("activeEnd", from.actor, signalType = 18))
        nt == 47 -> { stmt.activate = true; stmt.centralConnection = 59
            act.add(SeqStatement("centralConnection", to.actor,
                signalType = 59)) }
    }
    return act
}

/** `links ACTOR <json>`, `properties ACTOR <json>` and `details ACTOR <json>` */
private fun parseSequenceMenu(i: Ref.IntRef, types: List<Int>, texts: List<String>,
                              src: String, starts: List<Int>, db: SeqBuilder, type: String): Any {
    // The header token is skipped without a type check, because the caller dispatched on it. For
    // links the header is token 39 itself.
    i.element++  // menu header
    val a = parseSequenceActor(types, i, texts, src, starts)
    val msg = parseSequenceText2(db, types, i, texts, src, starts)
    // The participant statement is returned alongside the menu statement, so the actor is
    // registered as well.
    return arrayListOf(a, SeqStatement(type, a.actor, text = msg))
}

/** note (left of | right of | over) ACTOR [, ACTOR] : text */
private fun parseSequenceNote(i: Ref.IntRef, types: List<Int>, texts: List<String>, src: String,
                              starts: List<Int>, db: SeqBuilder): Any {
    i.element++  // 'note'
    val t = types[i.element]
    if (t == 37) {  // over ACTOR [, ACTOR]
        i.element++
        val a1 = parseSequenceActor(types, i, texts, src, starts)
        var who: Any = a1
        // A single-actor note over still passes a two-element list, with the same name repeated.
        var actor: Any = listOf(a1.actor as String, a1.actor as String)
        // `note over` can name one or two actors
        if (types[i.element] == 42) {
            i.element++
            val a2 = parseSequenceActor(types, i, texts, src, starts)
            actor = listOf(a1.actor as String, a2.actor as String); who = arrayListOf(a1, a2)
        }
        val msg = parseSequenceText2(db, types, i, texts, src, starts)
        // Placement 2 is used for over, 0 for left of and 1 for right of.
        return arrayListOf(who, SeqStatement("addNote", actor, placement = 2, text = msg))
    }
    if (t != 43 && t != 44)  // 43 = left_of, 44 = right_of
        parseSequenceFail(types, i, src, starts, "'over', 'left_of', 'right_of'")
    i.element++
    val a = parseSequenceActor(types, i, texts, src, starts)
    val placement = if (t == 43) 0 else 1
    val msg = parseSequenceText2(db, types, i, texts, src, starts)
    return arrayListOf(a, SeqStatement("addNote", a.actor, placement = placement, text = msg))
}

/** autonumber [num [num]] [off] */
private fun parseSequenceAutonumber(i: Ref.IntRef, types: List<Int>, texts: List<String>,
                                    src: String, starts: List<Int>): SeqStatement {
    i.element++  // 'autonumber'
    val stmt = SeqStatement("sequenceIndex", signalType = 26, sequenceVisible = true)
    // Example: "autonumber 10 5" gives index 10 with step 5, and "autonumber 10" gives step 1.0.
    // Without a number, sequenceIndex is left unset.
    if (types[i.element] == 10) {  // autonumber [num(start)] [num(step)]
        stmt.sequenceIndex = jsNumber(texts[i.element++])
        stmt.sequenceIndexStep = if (types[i.element] == 10)
            jsNumber(texts[i.element++]) else 1.0
    } else if (types[i.element] == 11) {  // autonumber off
        i.element++
        stmt.sequenceVisible = false
    }
    // Whatever form was used, the line must end in a NEWLINE.
    if (types[i.element] != 3)
        parseSequenceFail(types, i, src, starts, "'NEWLINE', 'NUM', 'off'")
    i.element++
    return stmt
}

/** Fold the sections of an alt/par/critical block: each later section is
 * nested after a divider statement (else/and/option) carrying its label. */
private fun parseSequenceFold(db: SeqBuilder, frame: ParseFrame, divider: String,
                              key: String, signalType: Int): MutableList<Any?> {
    var list = frame.list
    val sections = frame.sections
    // Sections are walked backwards in label/list pairs, so each later section ends up nested
    // inside the one before it. Example: with sections [L0, "a", L1, "b"] and current list L2, the
    // loop builds L1+else("b")+L2 and then L0+else("a")+that list.
    if (sections != null) for (k in sections.size - 2 downTo 0 step 2) {
        val div = SeqStatement(divider, signalType = signalType)
        val message = db.parseMessage(sections[k + 1] as String)
        when (key) {
            "altText" -> div.altText = message
            "parText" -> div.parText = message
            else      -> div.optionText = message
        }
        @Suppress("UNCHECKED_CAST")
        val section = sections[k] as MutableList<Any?>
        // A new list is built from the stored section, so the section itself is not modified.
        list = ArrayList<Any?>(section).also { l -> l.add(div); l.add(list) }
    }
    // With no dividers, frame.list is returned unchanged, placeholder included.
    return list
}

/** Close an open block: wrap `list` with its start/end statements. */
private fun parseSequenceClose(db: SeqBuilder, frame: ParseFrame): MutableList<Any?> {
    val text = frame.text
    var list = frame.list
    when (frame.kind) {
        1 -> {  // box … end
            // Slot 0 is the placeholder added when the block opened, and it is replaced with the
            // start statement. The end statement keeps the raw label.
            list[0] = SeqStatement("boxStart", boxData = db.parseBoxData(text))
            list.add(SeqStatement("boxEnd", boxText = text))
        }
        2 -> {  // loop … end
            val m = db.parseMessage(text)
            list[0] = SeqStatement("loopStart", signalType = 10, loopText = m)
            // Unlike the other blocks, loopEnd keeps the raw label text instead of a parsed
            // message.
            list.add(SeqStatement("loopEnd", signalType = 11, loopText = text))
        }
        3 -> {  // rect … end
            val m = db.parseMessage(text)
            list[0] = SeqStatement("rectStart", signalType = 22, color = m)
            // The label is parsed separately for the start and for the end statement.
            list.add(SeqStatement("rectEnd", signalType = 23, color = db.parseMessage(text)))
        }
        4 -> {  // opt … end
            val m = db.parseMessage(text)
            list[0] = SeqStatement("optStart", signalType = 15, optText = m)
            list.add(SeqStatement("optEnd", signalType = 16, optText = db.parseMessage(text)))
        }
        5 -> {  // break … end
            val m = db.parseMessage(text)
            list[0] = SeqStatement("breakStart", signalType = 30, breakText = m)
            list.add(SeqStatement("breakEnd", signalType = 31, optText = db.parseMessage(text)))
        }
        6 -> {  // alt … else … end
            // The folded list starts with the first section, whose slot 0 is still the placeholder
            // overwritten on the next line.
            list = parseSequenceFold(db, frame, "else", "altText", 13)
            list[0] = SeqStatement("altStart", signalType = 12, altText = db.parseMessage(text))
            list.add(SeqStatement("altEnd", signalType = 14))
        }
        7 -> {  // par … and … end
            list = parseSequenceFold(db, frame, "and", "parText", 20)
            // This uses the start signal type chosen when the block opened: 32 for token 26 and 19
            // otherwise.
            list[0] = SeqStatement("parStart", signalType = frame.startType,
                parText = db.parseMessage(text))
            list.add(SeqStatement("parEnd", signalType = 21))
        }
        else -> {  // critical … option … end
            // Kind 8 and any other kind not matched above fall through to critical.
            list = parseSequenceFold(db, frame, "option", "optionText", 28)
            list[0] = SeqStatement("criticalStart", signalType = 27,
                criticalText = db.parseMessage(text))
            list.add(SeqStatement("criticalEnd", signalType = 29))
        }
    }
    return list
}
