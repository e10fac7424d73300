/*
 * Turns class diagram source into calls on a ClassDb by recursive descent over the output of
 * tokenize, which gives three parallel lists: token types, token texts and source start offsets.
 * One Ref.IntRef cursor indexes all three lists and is shared by every helper. Each helper reads
 * at the cursor, advances past what it accepts, and leaves the cursor on the first token it did
 * not take, so the next helper starts there. parseClassDiagram runs the statement loop,
 * parseClassDiagramStatement dispatches on the leading token type, and the name, label, member,
 * style and link helpers parse the sub-parts. Any unexpected token goes to parseClassDiagramFail,
 * which throws a syntax error placed at that token's start offset.
 */
package pele.diagrams.classdiagram

import kotlin.jvm.internal.Ref
import pele.syntaxError
import pele.js.jsTrim

/**
 * Size of the lookup tables below, which are indexed directly by token type, so every type the
 * lexer yields must be below 61 or the lookup throws.
 */
private const val COUNT = 61

/**
 * Marks token types 53, 27 and 52 with 1; a name or alphanumeric piece is accepted only where this
 * table is nonzero.
 */
private val ALPHANUM: IntArray = IntArray(COUNT).also {
  for (t in intArrayOf(53, 27, 52)) it[t] = 1
}

/**
 * Runs of token types marked here are glued into one style entry by parseClassDiagramStyles.
 */
private val STYLE_PART: IntArray = IntArray(COUNT).also {
  for (t in intArrayOf(27, 49, 50, 47, 51, 10)) it[t] = 1
}

/**
 * Maps token types 33 to 37 onto 1 to 5 and leaves 0 for every other type, so one lookup also
 * tests membership; parseClassDiagramRelationEnd subtracts 1 to get 0 to 4, the same range as the
 * RELATION_TYPE constants.
 */
private val END_TYPE: IntArray = IntArray(COUNT).also {
  it[33] = 1; it[34] = 2; it[35] = 3; it[36] = 4; it[37] = 5
}

private const val NAME_TOKENS = "'UNICODE_TEXT', 'NUM', 'ALPHA', 'MINUS', 'BQUOTE_STR'"

/** Parses a class diagram source into [db]. */
fun parseClassDiagram(src: String, db: ClassDb) {
  val lexed = tokenize(src)
  val types = lexed.types
  val texts = lexed.texts
  val starts = lexed.starts
  // Kotlin passes Int by value, so the cursor is boxed in an IntRef to let every helper advance
  // the same position.
  val i = Ref.IntRef()

  // An optional leading type-2 token must be followed by a type-3 token, and only with it present
  // is a closing type-4 token required after the statements.
  val hasHeader = types[i.element] == 2
  if (hasHeader) {
    i.element++
    parseClassDiagramExpect(types, i, texts, src, starts, 3)
  }
  // Statements are separated by type-3 tokens; the loop stops when no separator follows a
  // statement, or when the separator is followed by type 4 or type 0, so a trailing separator is
  // allowed. Example: types [statement, 3, 0] parse one statement, skip the 3, see 0 and exit, and
  // the final expect accepts the 0.
  while (true) {
    parseClassDiagramStatement(types, i, db, texts, src, starts)
    if (types[i.element] != 3) break
    i.element++
    if (types[i.element] == 4 || types[i.element] == 0) break
  }
  if (hasHeader) parseClassDiagramExpect(types, i, texts, src, starts, 4)
  // Requires that the cursor has reached the type-0 token, so leftover tokens raise an error.
  parseClassDiagramExpect(types, i, texts, src, starts, 0)
}

/**
 * Returns Nothing, so callers can use it in an if without an else and control never continues past
 * it.
 */
private fun parseClassDiagramFail(
  types: List<Int>, i: Ref.IntRef, src: String, starts: List<Int>, expected: String
): Nothing {
  val t = types[i.element]
  // A lexer error token (1) carries an empty message and a true flag instead of the usual
  // "Expecting" text.
  if (t == 1) throw syntaxError("class", src, starts[i.element], "", true)
  throw syntaxError("class", src, starts[i.element], "Expecting $expected, got '${TOKEN_NAMES[t]}'")
}

/**
 * Consumes one token of the given type and returns its text; on a mismatch the failure throws
 * before the cursor moves.
 */
private fun parseClassDiagramExpect(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, src: String,
  starts: List<Int>, type: Int
): String {
  if (types[i.element] != type) parseClassDiagramFail(types, i, src, starts, "'${TOKEN_NAMES[type]}'")
  return texts[i.element++]
}

private fun parseClassDiagramAlphaNum(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, src: String, starts: List<Int>
): String {
  if (ALPHANUM[types[i.element]] == 0) {
    parseClassDiagramFail(types, i, src, starts, "'UNICODE_TEXT', 'NUM', 'ALPHA', 'MINUS'")
  }
  return texts[i.element++]
}

/**
 * Builds a name by concatenating piece texts, with each type-8 token between pieces replaced by a
 * dot; the loop ends at the first token that is neither a piece, type 8 nor type 54, and a type-54
 * token ends the name right after it is appended. Example: types 53, 8, 27 with texts A and B,
 * then any other type, give "A.B".
 */
private fun parseClassDiagramName(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, src: String,
  starts: List<Int>, generic: Boolean
): String {
  var out = ""
  while (true) {
    if (types[i.element] == 54) {
      out += texts[i.element++]
      break
    }
    if (ALPHANUM[types[i.element]] == 0) parseClassDiagramFail(types, i, src, starts, NAME_TOKENS)
    out += texts[i.element++]
    val t = types[i.element]
    // After a dot the next pass needs a piece or a type-54 token, otherwise it fails.
    if (t == 8) {
      out += "."
      i.element++
    } else if (ALPHANUM[t] == 0 && t != 54) {
      break
    }
  }
  // With generic set, a following type-9 token is wrapped in tildes, so List then T becomes
  // List~T~, the form SplitName describes.
  if (generic && types[i.element] == 9) {
    out += "~" + texts[i.element++] + "~"
  }
  return out
}

/**
 * Skips the type-5 opener, then returns the type-6 text after checking for the type-7 closer.
 */
private fun parseClassDiagramClassLabel(
  i: Ref.IntRef, types: List<Int>, texts: List<String>, src: String, starts: List<Int>
): String {
  i.element++
  val label = parseClassDiagramExpect(types, i, texts, src, starts, 6)
  parseClassDiagramExpect(types, i, texts, src, starts, 7)
  return label
}

/**
 * Requires at least one type-23 token, collects every consecutive one, then needs a type-17
 * closer. The list is reversed, so texts m1, m2, m3 reach the caller as m3, m2, m1.
 */
private fun parseClassDiagramMembers(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, src: String, starts: List<Int>
): MutableList<String> {
  if (types[i.element] != 23) {
    parseClassDiagramFail(types, i, src, starts, "'STRUCT_STOP', 'MEMBER'")
  }
  val list = mutableListOf<String>()
  while (types[i.element] == 23) list.add(texts[i.element++])
  parseClassDiagramExpect(types, i, texts, src, starts, 17)
  list.reverse()
  return list
}

/**
 * Registers the class before any label or body so the later db calls target an existing id. Type
 * 16 opens a body where an immediate type 17 means empty; type 19 sets a CSS class with an
 * optional body; type 20 adds an annotation closed by type 21, again with an optional body. Any
 * other token ends the statement with only the class added.
 */
private fun parseClassDiagramClassStatement(
  i: Ref.IntRef, db: ClassDb, types: List<Int>, texts: List<String>,
  src: String, starts: List<Int>
): String {
  i.element++
  val id = parseClassDiagramName(types, i, texts, src, starts, true)
  db.addClass(id)
  if (types[i.element] == 5) {
    db.setClassLabel(id, parseClassDiagramClassLabel(i, types, texts, src, starts))
  }
  when (types[i.element]) {
    16 -> {
      i.element++
      if (types[i.element] == 17) {
        i.element++
      } else {
        db.addMembers(id, parseClassDiagramMembers(types, i, texts, src, starts))
      }
    }
    19 -> {
      i.element++
      val css = parseClassDiagramAlphaNum(types, i, texts, src, starts)
      db.setCssClass(id, css)
      if (types[i.element] == 16) {
        i.element++
        db.addMembers(id, parseClassDiagramMembers(types, i, texts, src, starts))
      }
    }
    20 -> {
      i.element++
      val annotation = parseClassDiagramAlphaNum(types, i, texts, src, starts)
      parseClassDiagramExpect(types, i, texts, src, starts, 21)
      db.addAnnotation(id, annotation)
      if (types[i.element] == 16) {
        i.element++
        if (types[i.element] == 17) {
          i.element++
        } else {
          db.addMembers(id, parseClassDiagramMembers(types, i, texts, src, starts))
        }
      }
    }
  }
  return id
}

/**
 * The leading token is consumed either way; type 25 makes a note with no target, any other type
 * reads a target name first. Returns what db.addNote returns, which the namespace parser keeps in
 * its frame.
 */
private fun parseClassDiagramNoteStatement(
  types: List<Int>, i: Ref.IntRef, db: ClassDb, texts: List<String>, src: String, starts: List<Int>
): String {
  val idx = i.element++
  if (types[idx] == 25) {
    return db.addNote(parseClassDiagramExpect(types, i, texts, src, starts, 6))
  }
  val id = parseClassDiagramName(types, i, texts, src, starts, true)
  return db.addNote(parseClassDiagramExpect(types, i, texts, src, starts, 6), id)
}

private fun parseClassDiagramNamespaceStatement(
  i: Ref.IntRef, types: List<Int>, db: ClassDb, texts: List<String>, src: String, starts: List<Int>
) {
  val open = mutableListOf<Frame>()
  // The outer loop parses one namespace header and opens a frame for it. The
  // inner loop parses the body statements of the innermost open namespace; a
  // nested namespace token hands control back to the outer loop, and closing
  // braces pop frames until a parent body continues or every frame is closed.
  do {
    // Skips the namespace token, whether it is the first one or a nested one that broke out of the
    // inner loop.
    i.element++
    val ns = parseClassDiagramName(types, i, texts, src, starts, false)
    val id = if (types[i.element] == 5) {
      db.addNamespace(ns, parseClassDiagramClassLabel(i, types, texts, src, starts))
    } else {
      db.addNamespace(ns)
    }
    parseClassDiagramExpect(types, i, texts, src, starts, 16)
    // One type-3 separator right after the type-16 opener is allowed.
    if (types[i.element] == 3) i.element++
    open.add(Frame(id, mutableListOf(), mutableListOf()))
    inner@ while (true) {
      // Body statements always go into the most recently opened frame.
      val frame = open[open.size - 1]
      val t = types[i.element]
      // A nested namespace leaves the current frame open and lets the outer loop parse the new
      // header.
      if (t == 18) break@inner
      when (t) {
        22 -> frame.classes.add(
          parseClassDiagramClassStatement(i, db, types, texts, src, starts)
        )
        24 -> frame.notes.add(
          parseClassDiagramNoteStatement(types, i, db, texts, src, starts)
        )
        25 -> frame.notes.add(
          parseClassDiagramNoteStatement(types, i, db, texts, src, starts)
        )
        else -> parseClassDiagramFail(
          types, i, src, starts, "'NAMESPACE', 'CLASS', 'NOTE_FOR', 'NOTE'"
        )
      }
      // After each body statement, a separator followed by a statement start resumes the body of
      // the innermost open frame; otherwise a type-17 closer is required and that frame is popped
      // and registered. Example: A holding B holding X, then Y, closes B and resumes A's body, so
      // X lands only in B and Y in A.
      do {
        if (types[i.element] == 3) {
          val nt = types[i.element + 1]
          if (nt == 18 || nt == 22 || nt == 24 || nt == 25) {
            i.element++
            continue@inner
          }
          i.element++
        }
        parseClassDiagramExpect(types, i, texts, src, starts, 17)
        val done = open.removeAt(open.size - 1)
        db.addClassesToNamespace(done.id, done.classes, done.notes)
        // Each addNamespace call gets one popNamespace as its frame closes, innermost first.
        db.popNamespace()
      } while (open.size != 0)
      // Reached only when every frame is closed, so the outer loop ends too.
      break@inner
    }
  } while (open.size != 0)
}

/**
 * Returns -1 without consuming when the token is not an end marker, otherwise consumes it and
 * returns 0 to 4; type 35 maps to 3 and returns 2.
 */
private fun parseClassDiagramRelationEnd(types: List<Int>, i: Ref.IntRef): Int {
  val type = END_TYPE[types[i.element]]
  if (type == 0) return -1
  i.element++
  return type - 1
}

private fun parseClassDiagramClassOrRelation(
  types: List<Int>, i: Ref.IntRef, db: ClassDb, texts: List<String>,
  src: String, starts: List<Int>
) {
  val id1 = parseClassDiagramName(types, i, texts, src, starts, true)
  var t = types[i.element]
  // A type-10 token after the name adds its cleaned text as a member of that class.
  if (t == 10) {
    db.addMember(id1, db.cleanupLabel(texts[i.element++]))
    return
  }
  var title1 = "none"
  if (t == 6) {
    title1 = texts[i.element++]
    t = types[i.element]
  } else if (END_TYPE[t] == 0 && t != 38 && t != 39) {
    return
  }

  val type1 = parseClassDiagramRelationEnd(types, i)
  t = types[i.element]
  // Only a type-38 or type-39 token may join the two ends; each end marker is optional.
  if (t != 38 && t != 39) {
    parseClassDiagramFail(
      types, i, src, starts,
      "'AGGREGATION', 'EXTENSION', 'COMPOSITION', 'DEPENDENCY', 'LOLLIPOP', 'LINE', 'DOTTED_LINE'"
    )
  }
  i.element++

  val type2 = parseClassDiagramRelationEnd(types, i)
  var title2 = "none"
  if (types[i.element] == 6) title2 = texts[i.element++]

  val id2 = parseClassDiagramName(types, i, texts, src, starts, true)
  // Missing ends stay -1 and missing titles stay "none"; lineType is 0 for type 38 and 1 for type
  // 39. Example: types 33, 38 and no second marker give RelationKind(0, -1, 0).
  val relation = ClassRelation(
    id1, id2, title1, title2,
    relation = RelationKind(type1, type2, if (t == 38) 0 else 1)
  )
  if (types[i.element] == 10) relation.title = db.cleanupLabel(texts[i.element++])
  db.addRelation(relation)
}

/**
 * Each run of STYLE_PART tokens becomes one entry and type-28 tokens separate entries, so texts a,
 * b, a type-28 token, then c give [ab, c]; a separator must be followed by another run.
 */
private fun parseClassDiagramStyles(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, src: String, starts: List<Int>
): List<String> {
  val out = mutableListOf<String>()
  while (true) {
    if (STYLE_PART[types[i.element]] == 0) {
      parseClassDiagramFail(
        types, i, src, starts,
        "'ALPHA', 'NUM', 'COLON', 'UNIT', 'SPACE', 'BRKT', 'STYLE', 'PCT', 'LABEL'"
      )
    }
    var s = texts[i.element++]
    while (STYLE_PART[types[i.element]] == 1) s += texts[i.element++]
    out.add(s)
    if (types[i.element] != 28) break
    i.element++
  }
  return out
}

/**
 * Consumes and applies a type-6 tooltip only when one is next; otherwise reads nothing.
 */
private fun parseClassDiagramTooltip(
  types: List<Int>, i: Ref.IntRef, db: ClassDb, texts: List<String>, id: String
) {
  if (types[i.element] == 6) db.setTooltip(id, texts[i.element++])
}

/**
 * Requires a type-6 href, then takes an optional type-6 tooltip and an optional type-42 target
 * passed as a third argument; the tooltip is applied after setLink.
 */
private fun parseClassDiagramLinkStatement(
  types: List<Int>, i: Ref.IntRef, texts: List<String>, db: ClassDb,
  src: String, starts: List<Int>, id: String
) {
  val href = parseClassDiagramExpect(types, i, texts, src, starts, 6)
  var tip: String? = null
  if (types[i.element] == 6) tip = texts[i.element++]
  if (types[i.element] == 42) {
    db.setLink(id, href, texts[i.element++])
  } else {
    db.setLink(id, href)
  }
  if (tip != null) db.setTooltip(id, tip)
}

/**
 * Dispatches on the first token; each branch consumes its whole statement and leaves the cursor on
 * the next token for the separator check in parseClassDiagram.
 */
private fun parseClassDiagramStatement(
  types: List<Int>, i: Ref.IntRef, db: ClassDb, texts: List<String>, src: String, starts: List<Int>
) {
  val t = types[i.element]
  when (t) {
    11 -> {
      i.element++
      db.applyAccTitle(jsTrim(parseClassDiagramExpect(types, i, texts, src, starts, 12)))
    }
    13 -> {
      i.element++
      db.setAccDescription(
        jsTrim(parseClassDiagramExpect(types, i, texts, src, starts, 14))
      )
    }
    // This token carries the description text itself, so no second token is read.
    15 -> {
      val v = texts[i.element++]
      db.setAccDescription(jsTrim(v))
    }
    18 -> parseClassDiagramNamespaceStatement(i, types, db, texts, src, starts)
    20 -> {
      i.element++
      val annotation = parseClassDiagramAlphaNum(types, i, texts, src, starts)
      parseClassDiagramExpect(types, i, texts, src, starts, 21)
      val id = parseClassDiagramName(types, i, texts, src, starts, true)
      db.addAnnotation(id, annotation)
    }
    22 -> parseClassDiagramClassStatement(i, db, types, texts, src, starts)
    // A lone type-23 token is consumed and ignored.
    23 -> i.element++
    24, 25 -> parseClassDiagramNoteStatement(types, i, db, texts, src, starts)
    // Reads one or more type-27 ids separated by type-28 tokens, then one style list applied to
    // all of them.
    26 -> {
      i.element++
      val ids = mutableListOf(parseClassDiagramExpect(types, i, texts, src, starts, 27))
      while (types[i.element] == 28) {
        i.element++
        ids.add(parseClassDiagramExpect(types, i, texts, src, starts, 27))
      }
      db.defineClass(ids, parseClassDiagramStyles(types, i, texts, src, starts))
    }
    // Tokens that can start a name begin a member, relation or bare-name statement.
    27, 52, 53, 54 -> parseClassDiagramClassOrRelation(types, i, db, texts, src, starts)
    29, 30, 31, 32 -> {
      i.element++
      val dir = when (t) {
        29 -> "TB"
        30 -> "BT"
        31 -> "RL"
        else -> "LR"
      }
      db.applyDirection(dir)
    }
    40 -> {
      i.element++
      val id = parseClassDiagramName(types, i, texts, src, starts, true)
      db.setClickEvent(id, parseClassDiagramExpect(types, i, texts, src, starts, 6))
      parseClassDiagramTooltip(types, i, db, texts, id)
    }
    41 -> {
      i.element++
      parseClassDiagramLinkStatement(
        types, i, texts, db, src, starts,
        parseClassDiagramName(types, i, texts, src, starts, true)
      )
    }
    // After the name, type 46 switches to the link form; otherwise a type-44 function is required,
    // with optional type-45 arguments and an optional tooltip.
    43 -> {
      i.element++
      val id = parseClassDiagramName(types, i, texts, src, starts, true)
      if (types[i.element] == 46) {
        i.element++
        parseClassDiagramLinkStatement(types, i, texts, db, src, starts, id)
      } else {
        val fn = parseClassDiagramExpect(types, i, texts, src, starts, 44)
        if (types[i.element] == 45) {
          db.setClickEvent(id, fn, texts[i.element++])
        } else {
          db.setClickEvent(id, fn)
        }
        parseClassDiagramTooltip(types, i, db, texts, id)
      }
    }
    47 -> {
      i.element++
      val id = parseClassDiagramExpect(types, i, texts, src, starts, 27)
      db.setCssStyle(id, parseClassDiagramStyles(types, i, texts, src, starts))
    }
    // The type-6 text goes to setCssClass unsplit, with a type-27 class name.
    48 -> {
      i.element++
      val ids = parseClassDiagramExpect(types, i, texts, src, starts, 6)
      db.setCssClass(ids, parseClassDiagramExpect(types, i, texts, src, starts, 27))
    }
    else -> {
      parseClassDiagramFail(
        types, i, src, starts, "'acc_title', 'acc_descr', 'acc_descr_multiline_value', " +
        "'NAMESPACE', 'ANNOTATION_START', 'CLASS', 'MEMBER', 'NOTE_FOR', 'NOTE', 'CLASSDEF', " +
        "'direction_tb', 'CALLBACK', 'LINK', 'CLICK', 'STYLE', 'CSSCLASS', " +
        "'ALPHA', 'MINUS', 'BQUOTE_STR'"
      )
    }
  }
}
