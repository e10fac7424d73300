package pele.diagrams.timeline

import pele.svg.Accessible

/** Parsed timeline diagram: sections and the periods within them. */
public interface TimelineModel : Accessible {
    public val type: String
    public val title: String?
    override val accTitle: String?
    override val accDescr: String?
    public val direction: String
    public val sections: List<String>
    /**
     * Periods are kept in source order. Each sectionIndex points into sections, or is -1 before
     * the first section.
     */
    public val periods: List<TimelinePeriod>
}
