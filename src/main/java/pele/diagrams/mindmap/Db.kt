package pele.diagrams.mindmap

/** Palette slots the mindmap's root → first-level branches cycle through. */
private const val SECTIONS = 11
