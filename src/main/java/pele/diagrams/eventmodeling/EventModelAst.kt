package pele.diagrams.eventmodeling

/** AST of a parsed Event Modeling file. */
class EventModelAst(
    var title: String? = null,
    var accTitle: String? = null,
    var accDescr: String? = null,
    val modelEntities: MutableList<EmModelEntity> = mutableListOf(),
    val frames: MutableList<EmFrame> = mutableListOf(),
    val dataEntities: MutableList<EmDataEntity> = mutableListOf(),
    val noteEntities: MutableList<EmNoteEntity> = mutableListOf(),
    val gwtEntities: MutableList<EmGwt> = mutableListOf(),
    /** Original source text. */
    val source: String
)
