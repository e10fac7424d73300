package pele.diagrams.radar

/** The resolved diagram config as handed to parse and render; the `radar` key holds this type's section. */
typealias Config = Map<String, Any?>
