/*
 * Turns requirement diagram source into calls on a RequirementDb by recursive descent over a token
 * stream. tokenize supplies parallel arrays of token types, texts and start offsets, and every
 * local helper reads and advances the shared cursor i. Directives may come first, then the header
 * token 14 and a token 12, then statements until token 13, each chosen by its first token type.
 * Keyword tokens become display strings through VALUES. Any mismatch throws from fail with the
 * current token's offset.
 */
package pele.diagrams.requirement

import pele.syntaxError
import pele.js.jsTrim

/**
 * Indexed by token type minus 23: types 23 to 28 give requirement kinds, 29 to 31 risks, 32 to 35
 * verify methods and 37 to 43 relationship names, while index 13 (type 36) is never read through
 * keyword.
 */
private val VALUES = listOf(
    "Requirement", "Functional Requirement", "Interface Requirement", "Performance Requirement",
    "Physical Requirement", "Design Constraint", "Low", "Medium", "High", "Analysis",
    "Demonstration", "Inspection", "Test", "", "contains", "copies", "derives", "satisfies",
    "verifies", "refines", "traces"
)

// CSS-like style text tokens.
private fun isStylePart(t: Int): Boolean =
    t == 49 || t == 50 || t == 54 || t == 53 || t == 51

/** Parses a requirement diagram source into [db]. */
fun parseRequirement(src: String, db: RequirementDb) {
    val tk = tokenize(src)
    val ty = tk.types
    val tx = tk.texts
    val ls = tk.starts
    var i = 0
    val keys = ArrayList<Int>()
    val vals = ArrayList<String>()

    // The expected list is the range from..to followed by extra, and both it and the current token
    // are named through TOKEN_NAMES; a current token of type 1 instead gets the empty-message form
    // with the true flag.
    fun fail(from: Int, to: Int, extra: IntArray = IntArray(0)): Nothing {
        val t = ty[i]
        if (t == 1) throw syntaxError("requirement", src, ls[i], "", true)
        val expected = ArrayList<Int>().apply {
            for (k in from..to) add(k)
            for (e in extra) add(e)
        }
        val exp = expected.joinToString(", ") { "'${TOKEN_NAMES[it]}'" }
        throw syntaxError("requirement", src, ls[i], "Expecting $exp, got '${TOKEN_NAMES[t]}'")
    }

    // Consumes the current token only when its type matches and returns its raw text; otherwise
    // fails, naming just t.
    fun expect(t: Int): String {
        if (ty[i] != t) fail(t, t)
        return tx[i++]
    }

    fun keyword(from: Int, to: Int): String {
        val t = ty[i]
        // For example, type 25 yields VALUES[2], "Interface Requirement".
        if (t in from..to) {
            i++
            return VALUES[t - 23]
        }
        fail(from, to)
    }

    fun string(): String {
        val t = ty[i]
        // Either type 58 or 59 counts as a string, and its text is returned unchanged.
        if (t == 59 || t == 58) return tx[i++]
        fail(58, 59)
    }

    fun directive(): Boolean {
        when (ty[i]) {
            // Types 3 and 5 need a value token (4 or 6) right after them, while type 7 carries its
            // description in its own text; every value is trimmed before it reaches db.
            3 -> { i++; db.applyAccTitle(jsTrim(expect(4))) }
            5 -> { i++; db.applyAccDescription(jsTrim(expect(6))) }
            7 -> { db.applyAccDescription(jsTrim(tx[i++])) }
            else -> return false
        }
        return true
    }

    // Comma-separated list of identifiers.
    fun idList(): List<String> {
        val l = ArrayList<String>()
        var t = ty[i]
        if (t != 49 && t != 59 && t != 58)
            fail(58, 59, intArrayOf(49))
        l.add(tx[i++])
        // Token 60 separates items, so a trailing 60 without a valid item after it fails rather
        // than ending the list.
        while (ty[i] == 60) {
            i++
            t = ty[i]
            if (t != 49 && t != 59 && t != 58)
                fail(58, 59, intArrayOf(49))
            l.add(tx[i++])
        }
        return l
    }

    // Comma-separated styles, each joined from consecutive style text tokens.
    fun stylesOpt(): List<String> {
        val l = ArrayList<String>()
        fun style() {
            if (!isStylePart(ty[i])) fail(49, 51, intArrayOf(53, 54))
            var s = tx[i++]
            // Adjacent style parts are concatenated without separators, so parts with texts a, b
            // and c become one entry abc.
            while (isStylePart(ty[i])) s += tx[i++]
            l.add(s)
        }
        style()
        while (ty[i] == 60) { i++; style() }
        return l
    }

    // Optional class list before the opening of a body, followed by a newline.
    fun classSpec(): List<String>? {
        var l: List<String>? = null
        when (ty[i]) {
            // Returns null when there is no class list, so callers skip setClass.
            17 -> { i++; l = idList(); expect(15) }
            15 -> i++
            else -> fail(15, 15, intArrayOf(17))
        }
        expect(12)
        return l
    }

    // Reads the fields of a requirement or element body up to its closing token.
    fun body(isRequirement: Boolean) {
        // keys and vals are shared across calls, so each body starts empty; vals[k] belongs to the
        // field token keys[k].
        keys.clear(); vals.clear()
        while (true) {
            val t = ty[i]
            when {
                t == 16 -> { i++; break }
                t == 12 -> i++
                isRequirement -> {
                    if (t !in 19..22) fail(19, 22, intArrayOf(12, 16))
                    i++
                    expect(18)
                    // Risk (21) and verify method (22) must be keywords and come back as VALUES
                    // strings; id (19) and text (20) take any string.
                    vals.add(if (t == 21) keyword(29, 31) else if (t == 22) keyword(32, 35) else string())
                    keys.add(t)
                    expect(12)
                }
                else -> {
                    if (t != 44 && t != 45) fail(44, 45, intArrayOf(12, 16))
                    i++
                    expect(18)
                    vals.add(string())
                    keys.add(t)
                    expect(12)
                }
            }
        }
        // Collected fields are applied in reverse order once the body closes.
        for (k in vals.indices.reversed()) when (keys[k]) {
            // Because indices run from high to low, a field written twice has its earliest value
            // set last.
            19 -> db.setNewReqId(vals[k])
            20 -> db.setNewReqText(vals[k])
            21 -> db.setNewReqRisk(vals[k])
            22 -> db.setNewReqVerifyMethod(vals[k])
            44 -> db.setNewElementType(vals[k])
            else -> db.setNewElementDocRef(vals[k])
        }
    }

    // Any number of directives may precede the header, each optionally followed by one token 12.
    while (true) { if (directive()) { if (ty[i] == 12) i++ } else break }
    if (ty[i] != 14) fail(14, 14, intArrayOf(3, 5, 7))
    i++
    expect(12)

    while (true) {
        val t = ty[i]
        when {
            t == 13 -> break
            t == 12 -> i++
            directive() -> continue
            t in 8..11 -> {
                i++
                when (t) {
                    8 -> db.applyDirection("TB")
                    9 -> db.applyDirection("BT")
                    10 -> db.applyDirection("RL")
                    else -> db.applyDirection("LR")
                }
            }
            t in 23..28 -> {
                val name = keyword(23, 28)
                val rid = string()
                val cls = classSpec()
                // The body's field setters reach db before addRequirement is called for that name.
                body(true)
                db.addRequirement(rid, name)
                cls?.let { db.setClass(listOf(rid), it) }
            }
            t == 36 -> {
                i++
                val ename = string()
                val cls = classSpec()
                body(false)
                db.addElement(ename)
                cls?.let { db.setClass(listOf(ename), it) }
            }
            t == 46 -> { i++; val ids = idList(); db.setCssStyle(ids, stylesOpt()) }
            t == 47 -> { i++; val ids = idList(); db.defineClass(ids, stylesOpt()) }
            // The two id lists follow each other directly: the first stops at the first token
            // after an item that is not 60, and the second starts there.
            t == 48 -> { i++; val ids = idList(); db.setClass(ids, idList()) }
            t == 59 || t == 58 -> {
                val src2 = tx[i++]
                val nxt = ty[i]
                // After a leading name, 17 attaches classes to it, while 55 or 57 begins a
                // relationship.
                if (nxt == 17) {
                    i++
                    db.setClass(listOf(src2), idList())
                } else if (nxt == 55 || nxt == 57) {
                    i++
                    val type = keyword(37, 43)
                    // With 57 first, the arrow closes with 56 and the leading name is the source;
                    // with 55 it closes with 57 and the leading name becomes the destination.
                    expect(if (nxt == 57) 56 else 57)
                    if (nxt == 57) {
                        val dst = string()
                        db.addRelationship(type, src2, dst)
                    } else {
                        val src = string()
                        db.addRelationship(type, src, src2)
                    }
                } else fail(17, 17, intArrayOf(55, 57))
            }
            else -> fail(12, 13, intArrayOf(3, 5, 7, 8, 9, 10, 11, 23, 24, 25, 26, 27, 28,
                36, 47, 48, 46, 59, 58))
        }
    }
}
