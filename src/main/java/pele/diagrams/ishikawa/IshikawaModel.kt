package pele.diagrams.ishikawa

/**
 * Read-only view of the ishikawa model, the surface the renderer touches.
 */
public interface IshikawaModel {
    /**
     * This is "ishikawa" for the db. It identifies the model to the renderer.
     */
    public val type: String
    public val title: String?
    public val root: IshikawaNode?
}
