/*
 * Collects parsed journey statements: the parser calls these setters in source order, and each
 * added task is tagged with the latest section heading, or an empty string if no section came
 * first.
 */
package pele.diagrams.journey

import pele.js.jsNumber
import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsSubstring
import pele.js.jsTrim

class JourneyDb : JourneyModel {
    override val type = "journey"
    override var title: String? = null
    override var accTitle: String? = null
    override var accDescr: String? = null
    override val sections: MutableList<String> = ArrayList()
    override val tasks: MutableList<JourneyTask> = ArrayList()
    private var currentSection = ""

    fun setDiagramTitle(text: String) {
        title = text
    }
    fun setAccTitleText(text: String) {
        accTitle = jsReplace(text, RE_LEADING, "")
    }
    fun setAccDescriptionText(text: String) {
        accDescr = jsReplace(text, RE_INDENT, "\n") // strip indentation after line breaks
    }
    fun addSection(text: String) {
        currentSection = text
        sections.add(text)
    }
    fun addTask(task: String, data: String) {
        // For data ":5: Me, Cat" the leading colon is dropped, "5" becomes the score and " Me,
        // Cat" splits into the trimmed people [Me, Cat]; with no second colon the people list is
        // empty.
        val d = jsSplit(jsSubstring(data, 1), ":") // drop the leading ':'
        val people = if (d.size == 1) emptyList<String>() else jsSplit(d[1], ",").map { jsTrim(it) }
        tasks.add(JourneyTask(task, jsNumber(d[0]), people, currentSection))
    }
    val actors: List<String> get() = journeyActors(tasks)
}
