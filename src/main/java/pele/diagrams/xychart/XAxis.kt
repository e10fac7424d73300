package pele.diagrams.xychart

/** X axis of the chart: either a band axis or a linear axis, each with a title. */
sealed class XAxis {
    /**
     * Mutable, so the title can be set before the axis kind is chosen.
     */
    abstract var title: String
}
