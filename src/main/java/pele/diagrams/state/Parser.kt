/*
 * Turns state-diagram source into a nested list of statements by walking the tokens from tokenize,
 * read as parallel arrays of type codes, texts and start offsets. One index, i, moves forward
 * only, and each branch of the main loop consumes one statement and appends it to the current doc.
 * Opening a composite state pushes the enclosing doc onto stmtStack and makes a fresh inner list
 * current; a closing token pops it back. At end of input the stack must be empty; the root doc
 * then goes to the builder and is returned, while any unexpected token throws a syntax error
 * naming what was expected.
 */
package pele.diagrams.state

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsSplit
import pele.js.jsTrim
import pele.locate
import pele.syntaxError

/**
 * Indexed by token type minus 40, so types 40 to 43 give TB, BT, RL and LR in that order.
 */
private val DIRECTIONS = listOf("TB", "BT", "RL", "LR")

// Statement tokens listed in the "Expecting ..." syntax errors.
private const val STATEMENT = "'NL', 'ID', 'HIDE_EMPTY', 'scale', 'COMPOSIT_STATE', 'STATE_DESCR', " +
  "'FORK', 'JOIN', 'CHOICE', 'CONCURRENT', 'note', 'acc_title', 'acc_descr', " +
  "'acc_descr_multiline_value', 'CLICK', 'classDef', 'style', 'class', " +
  "'direction_tb', 'direction_bt', 'direction_rl', 'direction_lr', 'EDGE_STATE'"

/** Parses a state diagram into its list of statements and hands the root doc to [db]. */
internal fun parseState(src: String, db: StateBuilder): List<Any?> {
  val tk = tokenize(src)
  val type = tk.types
  val vl = tk.texts
  val li = tk.starts
  // When this is non-null, fail throws it with the source location once parsing reaches a type-1
  // token.
  val stop = tk.error
  var i = 0
  // Reassigned whenever a composite opens or closes, so add always appends to the innermost open
  // state.
  var doc = mutableListOf<Any>()
  // Enclosing docs of the composite states currently open.
  val stmtStack = mutableListOf<MutableList<Any>>()

  fun fail(expected: String): Nothing {
    val t = type[i]
    if (t == 1) {
      if (stop != null) {
        val loc = locate(src, li[i])
        throw PeleError(stop, PeleErrorCode.SYNTAX,
          PeleErrorInfo("state", line = loc.line, column = loc.column, snippet = loc.snippet))
      }
      throw syntaxError("state", src, li[i], "", true)
    }
    throw syntaxError("state", src, li[i], "Expecting $expected, got '${TOKEN_NAMES[t]}'")
  }

  // Advances only on a match and returns the consumed token's text.
  fun expect(t: Int): String {
    if (type[i] != t) fail("'${TOKEN_NAMES[t]}'")
    return vl[i++]
  }

  // Type 45 after the id makes the trimmed type-14 text that follows the statement's single class.
  fun idStatement(): StateStmt {
    if (type[i] != 14 && type[i] != 44) fail("'ID', 'EDGE_STATE'")
    val id = jsTrim(vl[i++])
    if (type[i] == 45) {
      ++i
      val cl = arrayListOf(jsTrim(expect(14)))
      return StateStmt(id, "default", "", classes = cl)
    }
    return StateStmt(id, "default", "")
  }

  fun add(v: Any) {
    // Marker strings equal to "nl" are dropped, so no doc ever holds them.
    if (v != "nl") doc.add(v)
  }

  fun open(id: String, description: String) {
    ++i
    val inner = mutableListOf<Any>()
    doc.add(StateStmt(id, "default", description, doc = inner))
    // The outer doc is pushed before doc is swapped, so that the closing token can restore it.
    stmtStack.add(doc)
    doc = inner
  }

  // Leading newlines, then the diagram header.
  while (type[i] == 2) ++i
  // Only newlines may come before the type-3 header.
  if (type[i] != 3) fail("'NL', 'SD'")
  ++i

  while (true) {
    when (type[i]) {
      0 -> {
        // Reaching end of input with a composite still open fails.
        if (stmtStack.size > 0) fail("'STRUCT_STOP', $STATEMENT")
        db.setRootDoc(doc)
        return doc
      }
      2 -> { ++i; continue }
      7 -> {
        ++i
        expect(8)
        // After ++i and expect(8), i is two past the type-7 token; for example, with tokens at 5
        // and 6, i becomes 7 and vl[5] is added.
        add(vl[i - 2])
        continue
      }
      6 -> { add(vl[i++]); continue }
      9 -> {
        // A one-token lookahead decides the case: a following type 10 opens a composite with an
        // empty description, and otherwise the text is added as a plain string.
        if (type[i + 1] == 10) { open(vl[i++], ""); continue }
        add(vl[i++])
        continue
      }
      12 -> {
        val descr = vl[i++]
        expect(13)
        val id = expect(14)
        if (type[i] == 10) { open(id, descr); continue }
        // parts[0] becomes the id, and parts[1] is stored after the trimmed description in a
        // two-item list.
        if (':' in id) {
          val parts = id.jsSplit(":")
          add(StateStmt(parts[0], "default", arrayListOf(jsTrim(descr), parts[1])))
        } else {
          add(StateStmt(id, "default", jsTrim(descr)))
        }
        continue
      }
      11 -> {
        // A closing token with nothing open fails, expecting end of input.
        if (stmtStack.size == 0) fail("'\$end', $STATEMENT")
        ++i
        doc = stmtStack.removeAt(stmtStack.size - 1)
        continue
      }
      44, 14 -> {
        var s1 = idStatement()
        when (type[i]) {
          4 -> {
            s1.description = db.trimColon(vl[i++])
            add(s1)
          }
          5 -> {
            ++i
            val s2 = idStatement()
            if (type[i] == 4) {
              add(RelationStmt(s1, s2, db.trimColon(vl[i++])))
            } else {
              add(RelationStmt(s1, s2))
            }
          }
          else -> add(s1)
        }
        continue
      }
      // Each of these three kinds uses its token text as the id.
      15 -> { add(StateStmt(vl[i++], "fork")); continue }
      16 -> { add(StateStmt(vl[i++], "join")); continue }
      17 -> { add(StateStmt(vl[i++], "choice")); continue }
      18 -> { ++i; add(StateStmt(db.dividerId, "divider")); continue }
      19 -> {
        val kw = vl[i++]
        when (type[i]) {
          46, 47 -> {
            val pos = jsTrim(vl[i++])
            val target = jsTrim(expect(14))
            val text = jsTrim(expect(20))
            add(StateStmt(target, note = StateNote(pos, text)))
          }
          // The type-13 and type-14 tokens are consumed, but only the keyword text is added.
          20 -> {
            ++i
            expect(13)
            expect(14)
            add(kw)
          }
          else -> fail("'NOTE_TEXT', 'left_of', 'right_of'")
        }
        continue
      }
      21 -> {
        ++i
        // Each accessibility value is both handed to the builder and appended to the doc.
        val title = jsTrim(expect(22))
        db.setAccTitle(title)
        add(title)
        continue
      }
      23 -> {
        ++i
        val descr = jsTrim(expect(24))
        db.setAccDescription(descr)
        add(descr)
        continue
      }
      25 -> {
        val multi = jsTrim(vl[i++])
        db.setAccDescription(multi)
        add(multi)
        continue
      }
      26 -> {
        ++i
        val id = idStatement()
        var tooltip = ""
        var link: String
        when (type[i]) {
          // After HREF a single string is the link.
          28 -> { ++i; link = expect(27) }
          // With two strings the first is the link and the second the tooltip; with 'HREF' the
          // tooltip stays empty.
          27 -> { link = vl[i++]; tooltip = expect(27) }
          else -> fail("'STRING', 'HREF'")
        }
        // A click statement must end with a newline token.
        expect(2)
        add(ClickStmt(id, link, tooltip))
        continue
      }
      29 -> {
        ++i
        add(ClassDefStmt(jsTrim(expect(30)), jsTrim(expect(32))))
        continue
      }
      34 -> {
        ++i
        add(StyleStmt(jsTrim(expect(35)), jsTrim(expect(36))))
        continue
      }
      37 -> {
        ++i
        add(ApplyClassStmt(jsTrim(expect(38)), jsTrim(expect(39))))
        continue
      }
      40, 41, 42, 43 -> {
        // The direction is applied to the builder at once, as well as recorded in the doc.
        val dir = DIRECTIONS[type[i] - 40]
        ++i
        db.applyDirection(dir)
        add(DirectionStmt(dir))
        continue
      }
      else -> fail(if (stmtStack.size > 0) "'STRUCT_STOP', $STATEMENT" else "'\$end', $STATEMENT")
    }
  }
}
