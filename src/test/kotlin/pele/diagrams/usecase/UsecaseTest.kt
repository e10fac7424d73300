/*
 * Tests the usecase diagram through parseUsecase, buildUsecaseGraph and render. parseUsecase reads
 * actors, use cases, system boundaries, relations, metadata, classes, styles, notes and json
 * blocks into a model. buildUsecaseGraph turns that model into nodes and edges, and render draws
 * the SVG. Arrow text encodes a numeric arrow type, an optional label, a minimum length and a
 * dotted or solid line, which the graph maps to start and end marker names. Errors carry a code
 * and the 1-based line and column of the offending text.
 */
package pele.diagrams.usecase

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class UsecaseTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `actors, use cases, boundary, relations and note render`() {
        val svg = render(
            "usecase-beta\n  actor Member, Librarian\n  actor Archive@{ type: hollow }\n" +
                "  systemBoundary desk(Lending desk)\n    Search(Search shelves)\n    Borrow(Borrow a book)\n" +
                "    Reserve[Reserve a copy]\n  end\n  Member --> Search\n  Member --> Borrow\n" +
                "  Borrow ..> : include Reserve\n  Reserve -- asks --> Archive\n  Librarian --|> Member\n" +
                "  note for Borrow \"Needs a valid card\"\n"
        ).svg
        // The include label is drawn wrapped in guillemets, U+00AB and U+00BB.
        for (text in listOf("Lending desk", "Search shelves", "Borrow a book", "Reserve a copy", "Member",
                "Librarian", "Archive", "Needs a valid card", ">asks<", "\u00ABinclude\u00BB")) {
            assertTrue(svg.contains(text), text)
        }
        // Three actors: Member, Librarian and Archive. Three use cases: Search, Borrow and
        // Reserve.
        assertEquals(3, count(svg, "class=\"pele-node pele-actor "))
        assertEquals(3, count(svg, "class=\"pele-node pele-usecase "))
        assertEquals(1, count(svg, "class=\"pele-node pele-note "))
        assertEquals(1, count(svg, "class=\"pele-cluster pele-boundary "))
        assertEquals(6, count(svg, "class=\"pele-edge "))
    }

    @Test
    fun `arrow forms give their kind, markers, label and length`() {
        val model = parseUsecase(
            "usecase-beta\n  A -- one --o B\n  A <-- two -- C\n  A o-- three -- D\n  A ----> E\n  A ..> : extend B\n  A --x F\n"
        )
        val r = model.relationships
        // Arrow types in order: --o gives 3, <-- gives 1, o-- gives 5, ----> and ..> both give 0,
        // and --x gives 4.
        assertEquals(listOf(3, 1, 5, 0, 0, 4), r.map { it.arrowType })
        assertEquals(listOf("one", "two", "three", null, "extend", null), r.map { it.label })
        // The longer ----> arrow yields minlen 3 for the fourth relation.
        assertEquals(3, r[3].minlen)
        val edges = buildUsecaseGraph(model).edges
        // An o on the right end puts arrow_circle at the edge's end. An o on the left end moves it
        // to the start, as edges[2] shows.
        assertEquals(listOf("none", "arrow_circle"), listOf(edges[0].arrowTypeStart, edges[0].arrowTypeEnd))
        assertEquals(listOf("arrow_circle", "none"), listOf(edges[2].arrowTypeStart, edges[2].arrowTypeEnd))
        // The ..> form yields a dotted line and uses the text after the colon, extend, as the
        // label. The --x form stays solid.
        assertEquals("dotted", edges[4].pattern)
        assertEquals("extend", edges[4].label)
        assertEquals("solid", edges[5].pattern)
    }

    @Test
    fun `boundary members, metadata, classes and styles reach the graph`() {
        val model = parseUsecase(
            "usecase-beta\n  systemBoundary s(Shop)@{ type: package }\n    actor Clerk\n    Pay(Pay)\n  end\n" +
                "  Pay@{ business: true }\n  classDef hot fill:#fdd,stroke:#c00\n  class Pay hot\n  style Clerk fill:#def\n"
        )
        // Nodes declared inside a systemBoundary, whether actors or use cases, become its members
        // in source order.
        assertEquals(listOf("Clerk", "Pay"), model.systemBoundaries.getValue("s").members)
        assertEquals("package", model.systemBoundaries.getValue("s").type)
        val nodes = buildUsecaseGraph(model).nodes.associateBy { it.id }
        // Boundary membership becomes the node's parentId in the graph.
        assertEquals("s", nodes.getValue("Clerk").parentId)
        // Setting business: true in metadata switches Pay to the usecaseBusiness shape.
        assertEquals("usecaseBusiness", nodes.getValue("Pay").shape)
        // Styles from a class land in cssCompiledStyles, while a style line lands in cssStyles.
        assertEquals(listOf("fill:#fdd", "stroke:#c00"), nodes.getValue("Pay").cssCompiledStyles)
        assertEquals(listOf("fill:#def"), nodes.getValue("Clerk").cssStyles)
    }

    @Test
    fun `json rows keep the written key order`() {
        val model = parseUsecase("usecase-beta\n  json cfg @{ \"z\": 1, \"a\": { \"y\": [true, null] }, \"e\": {} }\n  cfg --> X\n")
        val rows = buildUsecaseGraph(model).nodes.first { it.id == "cfg" }.jsonRows!!
        // Nested objects flatten to dotted keys, and the second array item gets an empty key. An
        // empty object stays {}. Key order follows the source rather than being sorted.
        assertEquals(listOf("z" to "1", "a.y" to "true", "" to "null", "e" to "{}"), rows.map { it.key to it.value })
    }

    @Test
    fun `bad json is a syntax error at its place in the source`() {
        val error = assertThrows<PeleError> { render("usecase-beta\n  actor A\n  json cfg @{ \"a\": 1,\n    \"b\": x }\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(4, error.line)
        // Column 10 is x: four spaces, three columns for the quoted b, then the colon and a space.
        assertEquals(10, error.column)
        val colon = assertThrows<PeleError> { parseUsecase("usecase-beta\n  json cfg @{ \"a\" 1 }\n") }
        assertEquals(2 to 19, colon.line to colon.column)
    }

    @Test
    fun `syntax and semantic errors point at the offending text`() {
        val syntax = assertThrows<PeleError> { parseUsecase("usecase-beta\n  A --> B\n  A --> \"open\n") }
        assertEquals(PeleErrorCode.SYNTAX, syntax.code)
        // Column 9 is the unclosed opening quote after two spaces and "A --> ".
        assertEquals(3 to 9, syntax.line to syntax.column)
        val include = assertThrows<PeleError> { parseUsecase("usecase-beta\n  actor A\n  A ..> : include B\n") }
        assertEquals(PeleErrorCode.SEMANTIC, include.code)
        // An include relation from actor A is rejected as semantic, with the column on the ..>
        // arrow.
        assertEquals(3 to 5, include.line to include.column)
        val hint = assertThrows<PeleError> { parseUsecase("usecase-beta\n  A --> B\n  Z@{ icon: x }\n") }
        // Metadata for an undeclared id is reported with a hint naming the kind of node it would
        // imply.
        assertTrue(hint.message.contains("Metadata target 'Z' is unresolved (metadata implies actor)"), hint.message)
    }
}
