package pele.diagrams.railroad

/** The resolved diagram config as handed to parse and render. */
typealias JsonMap = Map<String, Any?>
