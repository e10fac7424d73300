package pele

/** The parsed prolog of an input: its indent, body and length. */
internal class FrontMatter(val indent: String, val body: String, val length: Int)
