package pele.diagrams.block

// an open composite: the enclosing statement list to resume once it closes, and
// its optional header statement
internal class OpenFrame(val list: MutableList<Any>, val header: Any?)
