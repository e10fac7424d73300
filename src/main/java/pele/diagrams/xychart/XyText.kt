package pele.diagrams.xychart

/** A text read by the parser (a title, axis title or band category) with its kind; the kind is always "text". */
class XyText(val text: String, val type: String)
