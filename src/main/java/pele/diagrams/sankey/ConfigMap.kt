package pele.diagrams.sankey

/** The resolved diagram config as handed to parse and render; the `sankey` key holds this type's section. */
typealias ConfigMap = Map<String, Any?>
