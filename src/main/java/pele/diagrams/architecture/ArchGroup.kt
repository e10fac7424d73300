package pele.diagrams.architecture

/** A group in the architecture — contains services / junctions / sub-groups. */
public class ArchGroup(
    public val id: String,
    public val icon: String? = null,
    public val title: String? = null,
    public val `in`: String? = null,
)
