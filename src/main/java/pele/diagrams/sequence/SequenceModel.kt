/*
 * Gives read-only access to a sequence diagram's actors keyed by string, plus its boxes, messages,
 * notes and title. The accessibility title and description come through Accessible.
 */
package pele.diagrams.sequence

import pele.svg.Accessible

interface SequenceModel : Accessible {
    val type: String
    val actors: Map<String, SeqActor>
    /**
     * Both maps, createdActors and destroyedActors, map an actor key to an Int.
     */
    val createdActors: Map<String, Int>
    val destroyedActors: Map<String, Int>
    val boxes: List<SeqBox>
    val messages: List<SeqMessage>
    val notes: List<SeqNote>
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
}
