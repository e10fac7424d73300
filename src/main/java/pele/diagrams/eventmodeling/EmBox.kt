/*
 * Holds one event-model box with read-only identity fields, the lane it sits in, and optional
 * namespace and data.
 */
package pele.diagrams.eventmodeling

class EmBox(
    val id: String,
    val kind: String,
    val entity: String,
    val name: String,
    val namespace: String? = null,
    val reset: Boolean,
    val lane: EmLane,
    val data: String? = null,
    val dataType: String? = null,
)
