package pele.diagrams.classdiagram

// A visibility sigil is one of the characters `+ - # ~`.

internal fun isVisibility(ch: String): Boolean =
    ch == "#" || ch == "+" || ch == "~" || ch == "-"
