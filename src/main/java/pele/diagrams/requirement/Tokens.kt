package pele.diagrams.requirement

/** Parallel token type/text lists plus the start offset of each token. */
class Tokens(val types: List<Int>, val texts: List<String>, val starts: List<Int>)
