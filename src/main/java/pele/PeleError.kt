/*
 * Defines an unchecked exception carrying an error code, optional diagram type names and a source
 * position; details arrive bundled in a PeleErrorInfo, which the init block unpacks, turning a
 * null line or column into 0 and a null snippet into an empty string.
 */
package pele

/**
 * Passing false for writableStackTrace means no stack trace is captured, and the null super
 * message is why message is overridden.
 */
class PeleError(message: String, code: PeleErrorCode = PeleErrorCode.SYNTAX, info: PeleErrorInfo = PeleErrorInfo()) : RuntimeException(null, null, false, false) {
    val code: PeleErrorCode = code
    var type: String? = null
    var mermaidType: String? = null
    val line: Int
    val column: Int
    var snippet: String = ""

    override var message: String = message

    /**
     * Copies only type and mermaidType from the detection result.
     */
    constructor(message: String, code: PeleErrorCode, found: Detected) : this(message, code, PeleErrorInfo(found.type, found.mermaidType))

    init {
        this.type = info.type
        this.mermaidType = info.mermaidType
        this.line = if (info.line != null) info.line!!.toInt() else 0
        this.column = if (info.column != null) info.column!!.toInt() else 0
        this.snippet = if (info.snippet != null) info.snippet!! else ""
    }
}
