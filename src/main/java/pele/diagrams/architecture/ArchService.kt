package pele.diagrams.architecture

/** A service node — the building block of an architecture diagram. */
public class ArchService(
    override val id: String,
    public val icon: String? = null,
    public val iconText: String? = null,
    public val title: String? = null,
    override val `in`: String? = null,
) : ArchNode() {
    /**
     * Fixed kind tag distinguishing services from junctions among nodes.
     */
    override val type: String = "service"
}
