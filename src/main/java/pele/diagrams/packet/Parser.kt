/*
 * Tokenizes the source with PACKET_TOKENS and walks the tokens with a Reader to fill a PacketAst.
 * After any leading blank lines and the packet or packet-beta header, each line is a title, an
 * accessibility line or a field. Every statement must end at a line break or at the end of input.
 */
package pele.diagrams.packet

import pele.diagrams.common.ACC_DESCR
import pele.diagrams.common.ACC_TITLE
import pele.diagrams.common.DIRECTIVE
import pele.diagrams.common.NEWLINE
import pele.diagrams.common.Reader
import pele.diagrams.common.SINGLE_LINE_COMMENT
import pele.diagrams.common.STRING
import pele.diagrams.common.TITLE
import pele.diagrams.common.TokenType
import pele.diagrams.common.WHITESPACE
import pele.diagrams.common.YAML
import pele.diagrams.common.accDescrValue
import pele.diagrams.common.accTitleValue
import pele.diagrams.common.keyword
import pele.diagrams.common.stringValue
import pele.diagrams.common.titleValue
import pele.diagrams.common.tokenize
import pele.js.JsRegExp
import pele.js.jsNumber

/**
 * Reordering this list changes which token each kind number in parsePacket refers to.
 */
val PACKET_TOKENS: List<TokenType> = listOf(
    TokenType("packet-beta", "packet-beta"),
    keyword("packet"),
    TokenType("-", "-", false, null, null, listOf(YAML)),
    TokenType("+", "+"),
    TokenType(":", ":"),
    ACC_DESCR,
    ACC_TITLE,
    TITLE,
    TokenType("INT", JsRegExp("0|[1-9][0-9]*(?!\\.)", "y")),
    STRING,
    NEWLINE,
    WHITESPACE,
    YAML,
    DIRECTIVE,
    SINGLE_LINE_COMMENT,
)

fun parsePacket(src: String): PacketAst {
  val r = Reader(tokenize(src, PACKET_TOKENS, "packet"), PACKET_TOKENS, "packet")
  val ast = PacketAst()

  // Token kinds are indices into PACKET_TOKENS; -1 is the end of input
  fun endOfLine() {
    when (r.kind) {
      -1 -> {}
      10 -> while (r.kind == 10) r.i++
      else -> r.fail("a line break or the end of input")
    }
  }

  while (r.kind == 10) r.i++
  if (!r.accept(0)) r.expect(1) // packet-beta/packet

  while (r.kind != -1) {
    when (r.kind) {
      10 -> r.i++ // NEWLINE
      6 -> { ast.accTitle = accTitleValue(r.take()); endOfLine() } // ACC_TITLE
      5 -> { ast.accDescr = accDescrValue(r.take()); endOfLine() } // ACC_DESCR
      7 -> { ast.title = titleValue(r.take()); endOfLine() } // TITLE
      // "+8" sets only bits, "16" sets start, and "16-23" sets end as well.
      3, 8 -> { // "+" or INT
        val block = PacketBlockAst(label = "")
        if (r.accept(3)) block.bits = jsNumber(r.expect(8)) // "+"
        else { block.start = jsNumber(r.take()); if (r.accept(2)) block.end = jsNumber(r.expect(8)) } // "-"
        r.expect(4) // ":"
        block.label = stringValue(r.expect(9)) // STRING
        ast.blocks.add(block)
        // A second field on the same line fails here.
        endOfLine()
      }
      else -> r.fail("a field, a title, or a line break")
    }
  }

  return ast
}
