/*
 * Collects a timeline diagram's parsed state through setter calls, where periods and events attach
 * to the latest section or period, so call order must follow the source.
 */
package pele.diagrams.timeline

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsReplace

public class TimelineDb : TimelineModel {
    override val type: String = "timeline"
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    private var directionValue = "LR"
    override val direction: String get() = directionValue
    override val sections: MutableList<String> = mutableListOf()
    override val periods: MutableList<TimelinePeriod> = mutableListOf()
    private var currentSection = ""

    public val commonDb: TimelineDb get() = this

    public fun setDiagramTitle(text: String) { title = text }
    @JvmName("setAccTitleText")
    public fun setAccTitle(text: String) { accTitle = jsReplace(text, RE_LEADING, "") }
    @JvmName("setAccDescriptionText")
    public fun setAccDescription(text: String) { accDescr = jsReplace(text, RE_INDENT, "\n") }
    public fun setDirection(direction: String) { directionValue = direction }
    /**
     * Every later addTask stamps this section name on its period.
     */
    public fun addSection(text: String) { currentSection = text; sections.add(text) }

    public fun addTask(period: String, _length: Double? = null, event: String? = null) {
        // sectionIndex is -1 before any addSection; a null or empty event gives a period with no
        // events, and _length is ignored.
        periods.add(TimelinePeriod(period, if (event.isNullOrEmpty()) mutableListOf() else mutableListOf(event), currentSection, sections.size - 1))
    }

    public fun addEvent(event: String) {
        // Events join the most recent period; with none yet this throws a semantic error.
        val last = periods.lastOrNull() ?: throw PeleError("An event needs a time period before it.", PeleErrorCode.SEMANTIC, PeleErrorInfo("timeline"))
        last.events.add(event)
    }
}
