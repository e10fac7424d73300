package pele.diagrams.venn

/** Parser host exposing the indent-mode flag. */
interface IndentHost { var indentMode: Boolean }
