/*
 * Names token kinds as positions in EVENTMODELING_TOKENS, looked up by name through index. The
 * parser compares the Reader's Int kinds against these fields.
 */
package pele.diagrams.eventmodeling

// Token kinds: indices into EVENTMODELING_TOKENS.
internal object T {
    // The "eventmodeling" keyword is the first token type.
    val keyword = 0
    /**
     * Word and sign tokens are named by their literal text, so the lookup uses that text.
     */
    val arrow = index("->>")
    val open = index("[[")
    val close = index("]]")
    val tick = index("`")
    val dot = index(".")
    val id = index("EM_ID")
    val frameId = index("EM_FID")
    val inline = index("EM_DATA_INLINE")
    val block = index("EM_DATA_BLOCK")
    val accDescr = index("EM_ACC_DESCR")
    val accTitle = index("EM_ACC_TITLE")
    val title = index("EM_TITLE")
    val entity = index("entity")
    val data = index("data")
    val note = index("note")
    val gwt = index("gwt")
    val given = index("given")
    val `when` = index("when")
    val then = index("then")
}
