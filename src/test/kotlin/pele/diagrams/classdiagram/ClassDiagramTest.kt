package pele.diagrams.classdiagram

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class ClassDiagramTest {
    /**
     * Splitting on the text gives one more piece than there are matches, so "a-b-c" with "-" gives
     * 3 pieces and a count of 2. Matches are counted without overlap.
     */
    private fun count(svg: String, text: String) = svg.split(text).size - 1

    /**
     * Each call parses into a fresh ClassDb, so nothing carries over between cases.
     */
    private fun db(source: String) = ClassDb().also { parseClassDiagram(source, it) }

    @Test
    fun `classes, members, namespaces, notes and relations render`() {
        val result = render(
            """
            classDiagram
                class Bicycle {
                    <<abstract>>
                    +String frameSize
                    +service()* void
                    +total()$ int
                }
                class Tandem~T~ {
                    -List~T~ saddles
                }
                namespace Shop {
                    class Client
                    class Repair
                }
                Bicycle <|-- Tandem : extends
                Tandem *-- Chain
                Tandem o-- Rider
                Client "1" --> "*" Repair : books
                Repair ..> Invoice
                Pruneable ()-- Bicycle
                note for Tandem "Needs two riders"
                link Tandem "https://example.com/tandem" "Tandem notes"
            """.trimIndent(),
        )
        val svg = result.svg
        // SVG text is XML-escaped, so the ~T~ generic shows as &lt;T&gt;. The <<abstract>>
        // annotation is drawn with guillemets, and a method's return type follows " : ".
        for (text in listOf("Bicycle", "Tandem&lt;T&gt;", "«abstract»", "+String frameSize", "+service() : void",
            "-List&lt;T&gt; saddles", "Shop", "extends", "books", "Needs two riders", "Pruneable", "Tandem notes")) {
            assertTrue(svg.contains(text), text)
        }
        // Seven class boxes: Bicycle, Tandem, Client, Repair, Chain, Rider and Invoice. The
        // lollipop end Pruneable becomes an interface node, not a class box.
        assertEquals(7, count(svg, "<g class=\"pele-node pele-class"))
        assertEquals(1, count(svg, "<g class=\"pele-cluster pele-namespace\""))
        // All six relation statements count here, the lollipop one included. The note's link is
        // counted apart below.
        assertEquals(6, count(svg, "<g class=\"pele-edge pele-relation\""))
        assertEquals(1, count(svg, "<g class=\"pele-edge pele-note-edge\""))
        // Only the "1" and "*" on the books relation are cardinalities.
        assertEquals(2, count(svg, "class=\"pele-cardinality\""))
        // The trailing * on service() marks it abstract, and the trailing $ on total() marks it
        // static.
        assertEquals(1, count(svg, "pele-abstract"))
        assertEquals(1, count(svg, "pele-static"))
        assertEquals("https://example.com/tandem", result.links.single().href)
    }

    @Test
    fun `relation ends, lollipops and namespaces build the graph`() {
        val db = db("classDiagram\n  A \"0..1\" *--* \"many\" B : owns\n  C ..|> D\n  E --() Port\n  namespace Zoo.Wing {\n    class Cage\n  }\n")
        val graph = buildClassGraph(db)
        val owns = graph.edges.single { it.label == "owns" }
        // The left-hand cardinality lands in startLabelRight and the right-hand one in
        // endLabelLeft. "*--*" puts composition at both ends.
        assertEquals(listOf("composition", "composition", "0..1", "many", "solid"),
            listOf(owns.arrowTypeStart, owns.arrowTypeEnd, owns.startLabelRight, owns.endLabelLeft, owns.pattern))
        val realizes = graph.edges.single { it.start == "C" }
        // A realization has no marker at its start and a hollow extension head at its end.
        assertEquals(listOf("none", "extension", "dashed"), listOf(realizes.arrowTypeStart, realizes.arrowTypeEnd, realizes.pattern))
        // The lollipop end becomes an interface node of its own.
        val port = graph.nodes.single { it.shape == "interface" }
        assertEquals("Port", port.label)
        // An edge target is an index into graph.nodes, not a name.
        assertEquals(graph.nodes.indexOf(port), graph.edges.single { it.start == "E" }.target)
        // A dotted namespace registers its implicit parent, and the class sits in the inner one.
        assertEquals("Zoo", db.namespaces.getValue("Zoo.Wing").parent)
        assertEquals("Zoo.Wing", db.classes.getValue("Cage").parent)
    }

    @Test
    fun `members keep source order and sort into attributes and methods`() {
        // The <<entity>> line inside the body is an annotation, not a member. "A : ..." adds a
        // member from outside the body.
        val cls = db("classDiagram\n  class A {\n    +int x\n    +get(i) int\n    <<entity>>\n    -y\n  }\n  A : +set(v)$\n").classes.getValue("A")
        assertEquals(listOf("+int x", "-y"), cls.members.map { it.getDisplayDetails().displayText })
        // A member with parentheses is a method. The return type is shown after " : ".
        assertEquals(listOf("+get(i) : int", "+set(v)"), cls.methods.map { it.getDisplayDetails().displayText })
        assertEquals("$", cls.methods[1].classifier)
        assertEquals(listOf("entity"), cls.annotations)
    }

    @Test
    fun `syntax errors carry line and column`() {
        // The class body is never closed before the input ends.
        val open = assertThrows<PeleError> { render("classDiagram\n  class A {\n    +x int\n") }
        assertEquals(PeleErrorCode.SYNTAX, open.code)
        assertTrue(open.message.contains("Expecting 'STRUCT_STOP'"), open.message)
        val arrow = assertThrows<PeleError> { render("classDiagram\n  A --> B\n  A -->> B\n") }
        assertEquals(3 to 7, arrow.line to arrow.column)
    }
}
