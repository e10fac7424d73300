package pele.diagrams.agentflow

// The fixed semantic-kind slots (indices 0-6 of the palette) plus the running
// counter used to assign containers theirs.

/** Semantic kind -> its fixed palette slot, and the number of kinds. */
internal val KIND_SLOT: Map<String, Int> = mapOf(
    "tool" to 0,
    "task" to 1,
    "decision" to 2,
    "input" to 3,
    "refdoc" to 4,
    "connector" to 5,
    "action" to 6
)
internal val KIND_COUNT: Int = KIND_SLOT.size

/**
 * How many swimlane slots we have, so each container is coloured distinctly by
 * declaration index. When the palette has no slots beyond the kind slots,
 * a single slot is used.
 */
internal fun containerSlotCount(paletteLength: Int): Int {
    // A palette no longer than the kind slots leaves zero or fewer container slots, so one is
    // used.
    val remaining = paletteLength - KIND_COUNT
    return if (remaining > 0) remaining else 1
}

/**
 * The swimlane colour slot (index into [paletteLength]) for the [n]-th container;
 * containers take the slots after [KIND_COUNT]. Safe on an empty palette (the
 * slot is not wrapped there).
 */
internal fun containerSlot(n: Int, paletteLength: Int): Int {
    // Slots start after the seven kind slots; with a 10-entry palette, n = 4 gives 7 + (4 % 3) =
    // 8.
    val slot = KIND_COUNT + (n % containerSlotCount(paletteLength))
    // A zero-length palette would make the modulo throw, so the unwrapped slot is returned
    // instead.
    return if (paletteLength > 0) slot % paletteLength else slot
}

/**
 * Stamp colour information onto [nodes]:
 *  - every group, and every collapsed-group stub, gets a swimlane [colorIndex]
 *    by declaration order ([containerOrder], then first-seen order); and
 *  - every other node gets its semantic [kind] when it is a known kind.
 */
internal fun assignColorSlots(
    nodes: List<SlotNode>,
    kindOf: (String) -> String?,
    containerOrder: Map<String, Int>,
    paletteLength: Int
) {
    // Containers missing from containerOrder are numbered after all ordered ones, so their indices
    // never collide.
    var next = containerOrder.size
    for (vertex in nodes) {
        // Only an explicit true marks a group; a null isGroup falls through to the kind check.
        if (vertex.isGroup == true || vertex.shape == "collapsedGroup") {
            vertex.colorIndex = containerSlot(
                containerOrder[vertex.id] ?: next++, paletteLength
            )
        } else {
            val kind = kindOf(vertex.id)
            // Unknown or empty kinds leave vertex.kind untouched rather than clearing it.
            if (!kind.isNullOrEmpty() && KIND_SLOT.containsKey(kind)) vertex.kind = kind
        }
    }
}
