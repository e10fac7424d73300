package pele.diagrams.state

/** A click link: target url and tooltip. */
class StateLink(val url: String, val tooltip: String)
