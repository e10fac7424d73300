package pele.diagrams.timeline

/** A section index together with the indices of its periods. */
internal class Group(val section: Int, val periods: MutableList<Int>)
