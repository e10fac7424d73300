package pele.diagrams.architecture

/**
 * A node — a service or a junction — with the group it (optionally) lives in.
 */
public sealed class ArchNode {
    /**
     * Unique across services, junctions and groups in the same diagram.
     */
    public abstract val id: String
    public abstract val type: String
    public abstract val `in`: String?
}
