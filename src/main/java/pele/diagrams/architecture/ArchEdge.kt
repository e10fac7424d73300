package pele.diagrams.architecture

/**
 * An edge between two services / junctions.
 *
 * @property lhsId first endpoint — service / junction id.
 * @property lhsDir direction the edge leaves the LHS side on.
 * @property lhsInto true when the edge arrow points into the LHS endpoint.
 * @property lhsGroup true when the edge traverses a group boundary on the LHS side (`{group}`).
 * @property rhsId second endpoint — service / junction id.
 * @property rhsDir direction the edge enters the RHS side on.
 * @property rhsInto true when the edge arrow points into the RHS endpoint.
 * @property rhsGroup true when the edge traverses a group boundary on the RHS side (`{group}`).
 * @property title optional title attached to the edge.
 */
public class ArchEdge(
    public val lhsId: String,
    public val lhsDir: String,
    public val lhsInto: Boolean? = null,
    public val lhsGroup: Boolean? = null,
    public val rhsId: String,
    public val rhsDir: String,
    public val rhsInto: Boolean? = null,
    public val rhsGroup: Boolean? = null,
    public val title: String? = null,
)
