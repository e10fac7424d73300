/*
 * Builds requirement diagram sources in code and checks the render for every requirement kind, an
 * element and all relation kinds. It then checks what parseRequirement stores in a RequirementDb
 * for a backward arrow, risk values, classes and styles. The last test checks the position and
 * message of a syntax error for a bad risk value and of a lexical error inside a style.
 */
package pele.diagrams.requirement

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class RequirementTest {
    /**
     * Each keyword is paired with the stereotype text it draws between guillemets.
     */
    private val kinds = listOf(
        "requirement" to "Requirement", "functionalRequirement" to "Functional Requirement",
        "interfaceRequirement" to "Interface Requirement", "performanceRequirement" to "Performance Requirement",
        "physicalRequirement" to "Physical Requirement", "designConstraint" to "Design Constraint",
    )

    @Test
    fun `a requirement diagram draws every kind, elements and all relation kinds`() {
        val src = StringBuilder("requirementDiagram\n  direction LR\n")
        // The requirements are named r0 to r5 with ids 1.0 to 1.5. Each has a high risk and the
        // test verify method, and the render shows both capitalised.
        kinds.forEachIndexed { k, (word, _) -> src.append("  $word r$k {\n    id: 1.$k\n    text: rule $k\n    risk: high\n    verifymethod: test\n  }\n") }
        src.append("  element manual {\n    type: paper binder\n    docRef: docs/manual\n  }\n")
        // Seven relations take k modulo 6, so they run from r0 to r1 through r5 to r0, and then r0
        // to r1 again.
        listOf("contains", "copies", "derives", "satisfies", "verifies", "refines", "traces")
            .forEachIndexed { k, rel -> src.append("  r${k % 6} - $rel -> r${(k + 1) % 6}\n") }
        // The backward form adds an eighth relation, a copy from manual to r0.
        src.append("  r0 <- copies - manual\n")
        val svg = render(src.toString()).svg
        for ((_, shown) in kinds) assertTrue(svg.contains("«$shown»"), shown)
        for (text in listOf("«Element»", "paper binder", "docs/manual", "rule 5", "1.5", "High", "Test", "«refines»", "«traces»")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(6, Regex("class=\"pele-node pele-requirement").findAll(svg).count())
        assertEquals(1, Regex("class=\"pele-node pele-element").findAll(svg).count())
        // Of the eight relations, contains has its own class, and the remaining seven each carry
        // the arrow class.
        assertEquals(1, Regex("pele-relationship-contains").findAll(svg).count())
        assertEquals(7, Regex("pele-relationship-arrow").findAll(svg).count())
    }

    @Test
    fun `a backward arrow swaps the ends and classes copy their styles whenever defined`() {
        val db = RequirementDb()
        parseRequirement(
            "requirementDiagram\n  requirement \"Oven cools\" {\n    risk: low\n  }\n  element timer {\n    type: device\n  }\n" +
                "  \"Oven cools\" <- satisfies - timer\n  class \"Oven cools\" vital\n  classDef vital fill:#f96,stroke:#333\n" +
                "  timer:::vital\n  style timer stroke-width:2px\n",
            db,
        )
        // The relation is stored with timer as the source and Oven cools as the target, the
        // reverse of the order written.
        val rel = db.relations.single()
        assertEquals(listOf("satisfies", "timer", "Oven cools"), listOf(rel.type, rel.src, rel.dst))
        // A risk written as low is stored capitalised as Low.
        assertEquals("Low", db.requirements.getValue("Oven cools").risk)
        // The class statement comes before the classDef for vital, yet the styles are still
        // copied.
        assertEquals(listOf("fill:#f96", "stroke:#333"), db.requirements.getValue("Oven cools").cssStyles)
        // Elements start with the default class, and :::vital appends vital after it.
        assertEquals(listOf("default", "vital"), db.elements.getValue("timer").classes)
        // The style statement appends its declaration after the class styles.
        assertEquals(listOf("fill:#f96", "stroke:#333", "stroke-width:2px"), db.elements.getValue("timer").cssStyles)
    }

    @Test
    fun `a wrong value is a syntax error and a stray character in a style a lexical one`() {
        val syntax = assertThrows<PeleError> { render("requirementDiagram\n  requirement r {\n    risk: extreme\n  }\n") }
        assertEquals(PeleErrorCode.SYNTAX, syntax.code)
        assertEquals(3, syntax.line)
        // Column 11 is where the word extreme starts, and the message lists the three accepted
        // risk tokens.
        assertEquals(11, syntax.column)
        assertTrue(syntax.message!!.contains("Expecting 'LOW_RISK', 'MED_RISK', 'HIGH_RISK', got 'unqString'"))
        val lexical = assertThrows<PeleError> { render("requirementDiagram\n  style r fill:rgb(1,2,3)\n") }
        assertEquals(2, lexical.line)
        // Column 19 is the opening parenthesis, where lexing of the style fails.
        assertEquals(19, lexical.column)
        assertTrue(lexical.message!!.startsWith("Lexical error on line 2."))
    }
}
