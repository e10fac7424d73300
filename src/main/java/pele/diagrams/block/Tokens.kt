package pele.diagrams.block

// lexer output: parallel lists of token types, texts and start offsets
class Tokens(val types: List<Int>, val texts: List<String>, val starts: List<Int>)
