/*
 * Checks the architecture diagram: groups, nested groups, services, junctions and edges rendered
 * with their titles and labels. It also covers the lexing of ids that begin with keywords, the
 * position of a syntax error on a wrong side letter, and semantic errors for unknown edge ends and
 * reused ids.
 */
package pele.diagrams.architecture

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class ArchitectureTest {
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    @Test
    fun `groups, services, junctions and edges render with their titles`() {
        // Traced counts: two groups (shop, and office inside shop), three services and one
        // junction. There are three edges with three markers: "-->" adds one, "-[Query]-" adds
        // none and "<-->" adds two.
        val svg = render(
            "architecture-beta\n  title Shop\n  group shop(cloud)[Shop front]\n  group office[Back office] in shop\n" +
                "  service portal(internet)[Order portal] in shop\n  service seeds(database)[Seed register] in office\n" +
                "  service notify \"Post\"[Notifier]\n  junction hub\n" +
                "  portal:R --> L:seeds\n  seeds:B -[Query]- T:hub\n  hub:R <--> L:notify\n"
        ).svg
        for (text in listOf(">Shop<", "Shop front", "Back office", "Order portal", "Seed register", "Notifier", ">Post<", ">Query<")) {
            assertTrue(svg.contains(text), text)
        }
        assertEquals(2, count(svg, "class=\"pele-cluster\""))
        assertEquals(3, count(svg, "class=\"pele-node pele-service\""))
        assertEquals(1, count(svg, "class=\"pele-node pele-junction\""))
        assertEquals(3, count(svg, "class=\"pele-edge\""))
        assertEquals(3, count(svg, "class=\"pele-marker\""))
    }

    @Test
    fun `ids that start with a keyword lex as ids`() {
        // "groupA" and "inbox" begin with the keywords group and in. They must still lex as whole
        // ids, and "in groupA" must still place inbox in the group.
        val ast = parseArchitecture("architecture-beta\n  group groupA[G]\n  service inbox(server) in groupA\n  service align1\n  inbox:L -- R:align1\n")
        assertEquals(listOf("groupA"), ast.groups.map { it.id })
        assertEquals(listOf("inbox", "align1"), ast.services.map { it.id })
        assertEquals(1, ast.edges.size)
    }

    @Test
    fun `a wrong side is a syntax error at its column`() {
        // In "  a:L -- X:a", the bad side letter X sits at column 10, after two spaces, "a:L", a
        // space, "--" and a space.
        val error = assertThrows<PeleError> { render("architecture-beta\n  service a(server)[A]\n  a:L -- X:a\n") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(10, error.column)
    }

    @Test
    fun `unknown ends and reused ids are semantic errors`() {
        // The first source links to c, which is never declared. The second declares the id a
        // twice, once as a group and once as a service.
        for (src in listOf(
            "architecture-beta\n  service a(server)\n  a:L -- R:c\n",
            "architecture-beta\n  group a\n  service a(server)\n",
        )) {
            assertEquals(PeleErrorCode.SEMANTIC, assertThrows<PeleError> { render(src) }.code)
        }
    }
}
