/*
 * Tests railroad diagrams in four notations: the function-call form and the EBNF, PEG and ABNF
 * dialects, selected by the header word. Rendering is checked by counting rules, tracks and
 * terminals. Parsing is checked by printing each rule's RailroadNode tree in a compact text form,
 * so that equal trees from different notations print the same. Header fields and syntax error
 * positions complete the tests.
 */
package pele.diagrams.railroad

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class RailroadTest {
    /**
     * Splitting on the marker gives one more piece than there are occurrences, so subtracting one
     * gives the count.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /** A compact text form of a rule's tracks. */
    private fun show(n: RailroadNode): String = when (n) {
        is RailroadNode.Terminal -> "'${n.value}'"
        is RailroadNode.Nonterminal -> n.name
        is RailroadNode.Special -> "?${n.text}?"
        is RailroadNode.Optional -> "[${show(n.element)}]"
        is RailroadNode.Repetition -> "{${show(n.element)}}${n.min.toInt()}.." + (if (n.max.isInfinite()) "" else "${n.max.toInt()}")
        is RailroadNode.Sequence -> n.elements.joinToString(" ", "(", ")") { show(it) }
        is RailroadNode.Choice -> n.alternatives.joinToString("|", "(", ")") { show(it) }
    }

    /**
     * Each rule prints as its name, an equals sign and its tree. Terminals are quoted and
     * optionals are bracketed. Repetitions print as braces followed by min..max, with max left
     * empty when it is infinite. Sequences join with spaces and choices with bars, both inside
     * parentheses.
     */
    private fun rules(src: String) = parseRailroad(src).rules.map { it.name + " = " + show(it.definition) }

    @Test
    fun `each dialect renders its rules as tracks`() {
        // Each source is paired with the rule names it should draw.
        for ((src, names) in listOf(
            "railroad-beta\ntitle Marks\nmark = sequence(terminal(\"R\"), optional(nonterminal(\"num\")));\nnum = choice(terminal(\"0\"), special(\"digit\"));\n" to listOf("mark", "num"),
            "railroad-ebnf-beta\nline = step, { \";\", step } ;\nstep = \"mix\" | ? any word ? ;\n" to listOf("line", "step"),
            "railroad-peg-beta\nDay <- Lesson (\",\" Lesson)* ;\nLesson <- \"R\"? Num+ ;\n" to listOf("Day", "Lesson"),
            "railroad-abnf-beta\ncode = crop \":\" [bed] ;\ncrop = 1*3( \"a\" / \"b\" ) ;\n" to listOf("code", "crop"),
        )) {
            val svg = render(src).svg
            // Each rule draws one pele-rule group and one track edge.
            assertEquals(names.size, count(svg, "class=\"pele-rule\""), src)
            assertEquals(names.size, count(svg, "class=\"pele-edge pele-track\""), src)
            for (name in names) assertTrue(svg.contains(">$name<"), "$name in $src")
            // Each sample contains at least two terminals, so at least two terminal nodes must be
            // drawn.
            assertTrue(count(svg, "class=\"pele-node pele-terminal\"") >= 2, src)
        }
    }

    @Test
    fun `the four notations build the same node kinds`() {
        // The function names map directly to node kinds: sequence gives a parenthesised sequence,
        // optional gives brackets, choice gives bars, and special gives question marks.
        assertEquals(listOf("mark = ('R' [num])", "num = ('0'|?digit?)"),
            rules("railroad-beta\nmark = sequence(terminal(\"R\"), optional(nonterminal(\"num\")));\nnum = choice(terminal(\"0\"), special(\"digit\"));\n"))
        // EBNF accepts ::= as well as =, skips (* *) comments, and reads braces as zero or more.
        // It reads a+ as one or more, and the - in the rest rule prints as a '-' terminal.
        assertEquals(listOf("line = (step {(';' step)}0..)", "step = ('mix'|?any word?|['x'])", "rest = ({a}1.. '-' b)"),
            rules("railroad-ebnf-beta\n(* notes *)\nline ::= step, { \";\", step } ;\nstep = \"mix\" | ? any word ? | [ \"x\" ] ;\nrest = a+ - b ;\n"))
        // In PEG, # starts a comment, ? marks an optional, and * and + repeat with a minimum of 0
        // and 1. The lookahead and the dot each become special nodes.
        assertEquals(listOf("Day = (Lesson {(',' Lesson)}0..)", "Lesson = (['R'] {Num}1.. ?!\".\"? ?.?)"),
            rules("railroad-peg-beta\n# timetable\nDay <- Lesson (\",\" Lesson)* ;\nLesson <- \"R\"? Num+ !\".\" . ;\n"))
        // In ABNF, ; starts a comment, / separates choices, brackets mark an optional, a leading *
        // means zero or more, and 1*3 means one to three.
        assertEquals(listOf("code = (crop ':' [bed] {'/'}0..)", "crop = {('a'|'b')}1..3"),
            rules("railroad-abnf-beta\ncode = crop \":\" [bed] *\"/\" ;\n; a comment\ncrop = 1*3( \"a\" / \"b\" ) ;\n"))
    }

    @Test
    fun `the header sets title and accessibility texts`() {
        // The notation comes from the header word, and the quotes around the title are removed.
        val db = parseRailroad("railroad-peg-beta\ntitle \"Quoted\"\naccTitle: Tracks\naccDescr: Two rules\nA <- \"a\" ;\n")
        assertEquals("peg", db.notation)
        assertEquals("Quoted", db.title)
        assertEquals("Tracks", db.accTitle)
        assertEquals("Two rules", db.accDescr)
    }

    @Test
    fun `syntax errors point at the offending token`() {
        // The expected positions fall on three places: the ; after an empty EBNF alternative, the
        // ; of an empty PEG rule, and one past the end of a line whose sequence call is never
        // closed.
        for ((src, at) in listOf(
            "railroad-ebnf-beta\nr = \"a\" |;\n" to (2 to 10),
            "railroad-peg-beta\nr <- \"a\" ;\ns <- ;\n" to (3 to 6),
            "railroad-beta\nr = sequence(terminal(\"a\")\n" to (2 to 27),
        )) {
            val error = assertThrows<PeleError> { render(src) }
            assertEquals(PeleErrorCode.SYNTAX, error.code, src)
            assertEquals(at, error.line to error.column, src)
        }
    }
}
