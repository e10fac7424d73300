package pele

/** A map from offsets in a transformed string back to the written source. */
class Origin(val parsed: String, val find: (offset: Int) -> Pair<String, Int>)
