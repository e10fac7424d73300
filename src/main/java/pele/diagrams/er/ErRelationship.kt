package pele.diagrams.er

/** A relationship line between two entities, with its role label. */
public class ErRelationship(
  public val entityA: String,
  public val roleA: String,
  public val entityB: String,
  public val relSpec: RelSpec,
)
