package pele.diagrams.state

/** `click <id> <tag "text">` / `click <id> <tag href="url">` / the callback variants. */
public class ClickStmt(public val id: Any, public val url: String, public val tooltip: String)
