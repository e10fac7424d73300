/*
 * Describes one graph node whose properties are all read-only; the nullable ones from actorType
 * through boundaryType default to null and may be left out.
 */
package pele.diagrams.usecase

class UsecaseGraphNode(val id: String, val label: String, val labelType: String, val shape: String, val isGroup: Boolean, val padding: Double, val cssClasses: String, val cssStyles: List<String>, val cssCompiledStyles: List<String>, val actorType: String? = null, val business: Boolean? = null, val icon: String? = null, val stereotype: String? = null, val parentId: String? = null, val noteTarget: String? = null, val jsonRows: List<JsonRow>? = null, val boundaryType: String? = null)
