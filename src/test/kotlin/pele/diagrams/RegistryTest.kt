/*
 * Checks that the header list and the registry line up. Every listed header must be supported, and
 * the set of types those headers detect must equal the set of types of all registered diagrams, so
 * no diagram is left without a header and no header points to an unregistered type.
 */
package pele.diagrams

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pele.detectType
import pele.supports

class RegistryTest {
    @Test
    fun `every header that Detect knows is supported through the registry`() {
        // Several headers share one type (stateDiagram and stateDiagram-v2, the C4 and railroad
        // variants), which is why types are compared as sets rather than counted.
        val headers = listOf(
            "flowchart-elk TD", "flowchart TD", "graph LR", "mindmap", "architecture-beta", "agentflow-beta", "C4Context",
            "C4Container", "C4Component", "C4Dynamic", "C4Deployment", "kanban", "classDiagram", "erDiagram", "gantt", "info",
            "pie", "requirementDiagram", "sequenceDiagram", "swimlane-beta", "timeline", "gitGraph", "stateDiagram",
            "stateDiagram-v2", "journey", "quadrantChart", "sankey-beta", "packet-beta", "xychart-beta", "block-beta",
            "eventmodeling", "treeView-beta", "radar-beta", "ishikawa-beta", "treemap", "railroad-beta", "railroad-ebnf-beta",
            "railroad-abnf-beta", "railroad-peg-beta", "venn-beta", "wardley-beta", "cynefin-beta", "usecase-beta",
        )
        for (header in headers) assertTrue(supports(header), header)
        // mapNotNull drops any header whose detectType is null before the sets are compared.
        assertEquals(all.map { it.type }.toSet(), headers.mapNotNull { detectType(it) }.toSet())
    }
}
