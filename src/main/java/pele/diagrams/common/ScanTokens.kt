package pele.diagrams.common

/** Columnar token list: parallel lists of token type, text and start offset. */
class ScanTokens(val types: MutableList<Int> = mutableListOf(),
                 val texts: MutableList<String> = mutableListOf(),
                 val starts: MutableList<Int> = mutableListOf())
