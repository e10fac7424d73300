/*
 * Operations to apply a document, parse message and box text, and set title and accessibility
 * texts.
 */
package pele.diagrams.sequence

interface SeqBuilder {
    fun apply(doc: Any)
    fun parseMessage(str: String): SeqText
    fun parseBoxData(str: String): SeqBoxData
    fun setDiagramTitle(text: String)
    fun setAccTitle(text: String)
    fun setAccDescription(text: String)
}
