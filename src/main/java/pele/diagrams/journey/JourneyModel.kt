package pele.diagrams.journey

import pele.svg.Accessible

/** A user journey: titled sections, each containing scored tasks. */
interface JourneyModel : Accessible {
    /**
     * Always "journey" for the journey diagram.
     */
    val type: String
    val title: String?
    override val accTitle: String?
    override val accDescr: String?
    /** Section headings, in appearance order. */
    val sections: List<String>
    val tasks: List<JourneyTask>
}
