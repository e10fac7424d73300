/*
 * Checks the C4 diagram with one container source that uses named "$" arguments, style updates and
 * layout settings. Tests render it and count shapes, or parse it into a C4Db and read fields such
 * as link, extra, bgColor, lineColor, offsets and row counts. Further cases cover semantic errors
 * on relation ends, and syntax and lexical errors with their positions.
 */
package pele.diagrams.c4

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class C4Test {
    /**
     * Inside the raw string, ${'$'} writes a literal "$" so that the named arguments reach the
     * parser unchanged.
     */
    private val source = """
        C4Container
          title Shop containers
          Person(user, "Customer", "Buys things")
          System_Boundary(shop, "Shop") {
            Container(web, "Web app", "Kotlin", "Serves pages")
            ContainerDb(db, "Orders", "SQL")
            ContainerQueue_Ext(q, "Events", "AMQP", ${'$'}link="https://example.com/q", ${'$'}owner="ops")
          }
          Rel(user, web, "Uses", "HTTPS")
          BiRel(web, db, "Reads")
          Rel_R(web, q, "Publishes")
          UpdateElementStyle(web, ${'$'}bgColor="lightblue", ${'$'}fontColor="navy")
          UpdateRelStyle(user, web, ${'$'}lineColor="red", ${'$'}offsetX="8", ${'$'}offsetY="-20")
          UpdateLayoutConfig(${'$'}c4ShapeInRow="2", ${'$'}c4BoundaryInRow="0")
    """.trimIndent()

    private fun count(svg: String, text: String) = svg.split(text).size - 1

    private fun parsed(src: String) = C4Db().also { parseC4(src, it) }

    @Test
    fun `elements, boundaries and relations render`() {
        // Traced counts: four element nodes (user, web, db, q), one System_Boundary cluster and
        // three relations. The link on q renders as an anchor.
        val svg = render(source).svg
        for (text in listOf("Shop containers", "Customer", "Buys things", "Shop", "Web app", "[Kotlin]", "Serves pages",
                "Orders", "Events", "Uses", "[HTTPS]", "Reads", "Publishes")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(4, count(svg, "class=\"pele-node "))
        assertEquals(1, count(svg, "class=\"pele-cluster pele-c4-boundary\""))
        assertEquals(3, count(svg, "class=\"pele-edge\""))
        assertTrue(svg.contains("<a href=\"https://example.com/q\""))
        assertTrue(svg.contains("lightblue") && svg.contains("red"))
    }

    @Test
    fun `named arguments reach their fields`() {
        val db = parsed(source)
        // "$link" fills the link field, and the unknown "$owner" is kept in extra.
        val q = db.getC4Shape("q")!!
        assertEquals("https://example.com/q", q.link)
        assertEquals(mapOf("owner" to "ops"), q.extra)
        assertEquals("lightblue", db.getC4Shape("web")!!.bgColor)
        val uses = db.rels.first()
        assertEquals("red", uses.lineColor)
        // The quoted offsets are read as numbers: "8" becomes 8.0 and "-20" becomes -20.0.
        assertEquals(8.0, uses.offsetX)
        assertEquals(-20.0, uses.offsetY)
        assertEquals(2.0, db.shapeInRow)
        assertEquals(2.0, db.boundaryInRow)  // a count below 1 keeps the default
        assertEquals("", db.rels[1].techn)  // a missing techn is empty, not null
    }

    @Test
    fun `a relation to an unknown or named end is a semantic error`() {
        // zz is never declared. In the second case, giving a relation end as the named argument
        // "$from" is also rejected as SEMANTIC rather than SYNTAX.
        val unknown = assertThrows<PeleError> { render("C4Context\n  Person(a, \"A\")\n  Rel(a, zz, \"x\")\n") }
        assertEquals(PeleErrorCode.SEMANTIC, unknown.code)
        val named = assertThrows<PeleError> { render("C4Context\n  Person(b, \"B\")\n  Rel(\$from=\"a\", b, \"x\")\n") }
        assertEquals(PeleErrorCode.SEMANTIC, named.code)
    }

    @Test
    fun `syntax errors carry their line and column`() {
        // In "  Person()", column 11 is just past the closing parenthesis, where an argument was
        // still expected.
        val parse = assertThrows<PeleError> { render("C4Context\n  Person(a, \"A\")\n  Person()\n") }
        assertEquals(PeleErrorCode.SYNTAX, parse.code)
        assertEquals(3, parse.line)
        assertEquals(11, parse.column)
        val lexical = assertThrows<PeleError> { render("C4Context\n  Foo(a)\n") }
        assertTrue(lexical.message.startsWith("Lexical error on line 2"), lexical.message)
        assertEquals(2, lexical.line)
        assertEquals(3, lexical.column)
    }
}
