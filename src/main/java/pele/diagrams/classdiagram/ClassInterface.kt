package pele.diagrams.classdiagram

/** Synthetic interface node attached to the class [classId]. */
class ClassInterface(
    val id: String,
    val label: String,
    val classId: String,
)
