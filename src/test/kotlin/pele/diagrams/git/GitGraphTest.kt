/*
 * Checks the git graph. A shared source with branches, tags, a highlight, a merge and a
 * cherry-pick is rendered and also built into a model. The model is checked for commit types,
 * parent order and lane order. Other tests check the orientation set in the header, and how names
 * next to keywords are read. The last tests check the semantic and syntax errors, with their code,
 * diagram type and position.
 */
package pele.diagrams.git

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pele.PeleError
import pele.PeleErrorCode
import pele.render

class GitGraphTest {
    /**
     * This one source serves the rendering test and the model test. `hot` branches from main after
     * the merge, and its cherry-pick copies "feature" from dev.
     */
    private val source = """
        gitGraph
          commit id: "base"
          branch dev
          checkout dev
          commit id: "feature" tag: "v0.1"
          commit id: "shine" type: HIGHLIGHT
          checkout main
          merge dev id: "join" tag: "v1.0"
          branch hot order: 1
          switch hot
          cherry-pick id: "feature"
    """.trimIndent()

    /**
     * Builds the model from the parsed source, passing an empty map and null as the two other
     * arguments.
     */
    private fun build(src: String) = buildGit(parseGit(src), emptyMap(), null)

    @Test
    fun `commits, branches, tags, merge and cherry-pick render`() {
        val svg = render(source).svg
        // Branch names are matched between `>` and `<` so "main" is not found inside some other
        // text; a cherry-picked commit is labelled `cherry-pick:` plus the id it copies.
        for (text in listOf("base", "feature", "shine", "join", "v0.1", "v1.0", "cherry-pick:feature", ">main<", ">dev<", ">hot<")) {
            assertTrue(svg.contains(text), text)
        }
    }

    @Test
    fun `the model keeps types, parents and branch order`() {
        val model = build(source)
        val join = model.commits.getValue("join")
        // As this test pins them, a merge commit has type 3, a HIGHLIGHT commit 2 and a
        // cherry-pick 4.
        assertEquals(3, join.type)
        // A merge's first parent is the head of the checked-out branch and its second is the head
        // of the merged branch.
        assertEquals(listOf("base", "shine"), join.parents)
        assertEquals(2, model.commits.getValue("shine").type)
        val pick = model.commits.values.single { it.type == 4 }
        // The cherry-pick's parents are the branch's previous head, then the commit it copies.
        assertEquals(listOf("join", "feature"), pick.parents)
        assertEquals("hot", pick.branch)
        // dev has no order (0), so it ties with main and keeps its place; hot's order 1 puts it last.
        assertEquals(listOf("main", "dev", "hot"), model.lanes)
    }

    @Test
    fun `the header sets the orientation`() {
        // `BT:` in the header sets the direction; without it the model uses LR.
        assertEquals("BT", build("gitGraph BT:\n  commit").direction)
        assertEquals("LR", build("gitGraph\n  commit").direction)
        assertTrue(render("gitGraph BT:\n  commit id: \"up\"").svg.contains("up"))
    }

    @Test
    fun `a keyword followed by name characters is a reference`() {
        // "commits" is read as a name, so it cannot start a statement.
        val error = assertThrows<PeleError> { render("gitGraph\n  commits") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(2, error.line)
        assertEquals(3, error.column)
    }

    @Test
    fun `misused merges and cherry-picks are semantic errors`() {
        // The three sources merge an unknown branch, cherry-pick a missing id and check out an
        // unknown branch.
        for (src in listOf(
            "gitGraph\n  commit\n  merge nowhere",
            "gitGraph\n  commit\n  branch dev\n  cherry-pick id: \"missing\"",
            "gitGraph\n  commit\n  checkout nope",
        )) {
            val error = assertThrows<PeleError> { render(src) }
            assertEquals(PeleErrorCode.SEMANTIC, error.code, src)
            // `type` names the diagram kind the error came from.
            assertEquals("gitGraph", error.type)
        }
    }

    @Test
    fun `a syntax error points at the bad token`() {
        val error = assertThrows<PeleError> { render("gitGraph\n  commit\n  commit id: 5") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals(3, error.line)
        assertEquals(14, error.column)
    }
}
