package pele.diagrams.railroad

// Parsed grammar: its type, optional title and accessibility texts, and its rules.
class Grammar<Rule>(
    val `$type`: String,
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val rules: MutableList<Rule> = mutableListOf(),
)
