package pele.diagrams.xychart

/** Band axis -- discrete categories. */
internal class BandAxis(title: String, val categories: List<String>) : XAxis() {
    /**
     * Mutable, so the title can be replaced after construction.
     */
    override var title: String = title
}
