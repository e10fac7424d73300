package pele.diagrams.architecture

/** A junction node — a routing point in the architecture. */
public class ArchJunction(override val id: String, override val `in`: String? = null) :
    ArchNode() {
    /**
     * Fixed kind tag; junctions share the node id space with services.
     */
    override val type: String = "junction"
}
