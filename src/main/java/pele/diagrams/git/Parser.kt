package pele.diagrams.git

import pele.diagrams.common.*
import pele.js.JsRegExp
import pele.js.jsParseInt

/** A bare branch or commit reference. */
private val REFERENCE = TokenType("REFERENCE", JsRegExp("\\w([-\\.\\/\\w]*[-\\w])?", "y"))
/**
 * A keyword followed by more name characters is read as a reference, so "commits" is a name rather
 * than "commit" plus "s".
 */
private val NAME = listOf(REFERENCE)

/** The git-graph tokens; their indices are the kinds in [T]. */
public val GIT_TOKENS: List<TokenType> = listOf(
  word("cherry-pick"),
  TokenType("gitGraph:", "gitGraph:"),
  word("HIGHLIGHT"),
  keyword("gitGraph").copy(longer = NAME),
  word("checkout"),
  word("REVERSE"),
  TokenType("parent:", "parent:"),
  word("commit"),
  word("NORMAL"),
  word("branch"),
  TokenType("order:", "order:"),
  word("switch"),
  TokenType("type:", "type:"),
  word("merge"),
  TokenType("msg:", "msg:"),
  TokenType("tag:", "tag:"),
  TokenType("id:", "id:"),
  word("LR"),
  word("TB"),
  word("BT"),
  TokenType(":", ":"),
  ACC_DESCR.copy(opener = JsRegExp("[\\t ]*accDescr\\s*{", "y")),
  ACC_TITLE,
  titleBefore("[-./\\w]*[-\\w]"),
  TokenType("INT", JsRegExp("0|[1-9][0-9]*(?!\\.)", "y")),
  STRING,
  NEWLINE,
  WHITESPACE,
  YAML,
  DIRECTIVE,
  SINGLE_LINE_COMMENT,
  REFERENCE,
)

/** A keyword that does not start a longer reference. */
private fun word(name: String) = TokenType(name, name, longer = NAME)

/** Parse a git-graph source. Line-based: each statement stands alone. */
public fun parseGit(src: String): GitGraphAst {
  // The same token list is passed to the tokenizer and the reader, so the kinds in T line up with
  // both.
  val r = Reader(tokenize(src, GIT_TOKENS, "gitGraph"), GIT_TOKENS, "gitGraph")
  val ast = GitGraphAst("GitGraph")

  // Blank lines may lead the document before the header.
  while (true) {
    // Skip any run of line breaks before the header.
    if (r.accept(T.newline)) continue
    break
  }

  // Header: `gitGraph:`, or "gitGraph" optionally followed by a direction and a `:`.
  if (!r.accept(T.gitGraphColon)) {
    r.expect(T.gitGraph)
    // A direction is taken only when a colon follows it. "gitGraph LR" without a colon leaves LR
    // unread, and the statement loop then fails on it.
    if (r.kind in setOf(T.lr, T.tb, T.bt) && r.kinds.getOrNull(r.i + 1) == T.colon) {
      ast.`$type` = "Direction"
      ast.dir = r.take()
      // Skip the colon that was checked one token ahead.
      r.i++
    } else {
      r.accept(T.colon)
    }
  }

  while (true) {
    when (r.kind) {
      // Blank lines between statements are skipped.
      T.newline -> r.i++
      T.commit -> {
        r.i++
        val s = CommitAst()
        while (true) {
          // Options may come in any order and may repeat. A later id, type or message replaces an
          // earlier one, while tags accumulate. A bare string counts as the message.
          if (r.accept(T.id)) s.id = stringValue(r.expect(T.string))
          else if (r.accept(T.tag)) s.tags.add(stringValue(r.expect(T.string)))
          else if (r.accept(T.type)) s.type = parseCommitType(r)
          else if (r.accept(T.msg) || r.kind == T.string) s.message = stringValue(r.expect(T.string))
          else break
        }
        // Every statement must end at a line break or at the end of input.
        endOfLine(r); ast.statements.add(s)
      }
      T.branch -> {
        r.i++
        val s = BranchAst(parseName(r))
        // The INT token has no leading zeros and no decimal point, so the text parses to a whole
        // number.
        if (r.accept(T.order)) s.order = jsParseInt(r.expect(T.int))
        endOfLine(r); ast.statements.add(s)
      }
      T.merge -> {
        r.i++
        val s = MergeAst(parseName(r))
        while (true) {
          if (r.accept(T.id)) s.id = stringValue(r.expect(T.string))
          else if (r.accept(T.tag)) s.tags.add(stringValue(r.expect(T.string)))
          else if (r.accept(T.type)) s.type = parseCommitType(r)
          else break
        }
        endOfLine(r); ast.statements.add(s)
      }
      T.cherryPick -> {
        r.i++
        val s = CherryPickingAst()
        while (true) {
          if (r.accept(T.id)) s.id = stringValue(r.expect(T.string))
          else if (r.accept(T.tag)) s.tags.add(stringValue(r.expect(T.string)))
          else if (r.accept(T.parent)) s.parent = stringValue(r.expect(T.string))
          else break
        }
        endOfLine(r); ast.statements.add(s)
      }
      T.checkout, T.switch -> {
        r.i++
        val s = CheckoutAst(parseName(r))
        endOfLine(r); ast.statements.add(s)
      }
      T.title -> { ast.title = titleValue(r.take()); endOfLine(r) }
      T.accDescr -> { ast.accDescr = accDescrValue(r.take()); endOfLine(r) }
      T.accTitle -> { ast.accTitle = accTitleValue(r.take()); endOfLine(r) }
      -1 -> return ast
      else -> r.fail("a statement, a title, or a line break")
    }
  }
}

/** Consume the end of the current line, allowing the end of input directly after the statement. */
private fun endOfLine(r: Reader) {
  // A statement on the last line needs no trailing line break.
  if (r.kind == -1) return
  if (r.kind != T.newline) r.fail("a line break or the end of input")
  // Consume every consecutive line break, so blank lines never reach the statement loop.
  while (r.accept(T.newline)) { /* blank lines allowed */ }
}

/** A branch name: either a bare reference or a quoted string. */
private fun parseName(r: Reader): String = when (r.kind) {
  T.reference -> r.take()
  // A quoted name has its quotes removed, so names with spaces are allowed.
  T.string -> stringValue(r.take())
  else -> r.fail("a branch name")
}

/** `NORMAL`, `REVERSE`, or `HIGHLIGHT`. */
private fun parseCommitType(r: Reader): String = when (r.kind) {
  // The keyword text itself, such as "REVERSE", is stored.
  T.normal, T.reverse, T.highlight -> r.take()
  else -> r.fail("NORMAL, REVERSE, or HIGHLIGHT")
}
