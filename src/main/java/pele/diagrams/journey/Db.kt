package pele.diagrams.journey

import pele.js.JsRegExp

internal val RE_LEADING = JsRegExp("^\\s+", "g")

internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

/** The distinct actor names across all tasks, sorted. */
fun journeyActors(tasks: List<JourneyTask>): List<String> {
    val seen = LinkedHashSet<String>()
    for (t in tasks) for (a in t.people) seen.add(a)
    // Sorting makes the result independent of task order, and the set drops repeats, so an actor
    // listed twice yields one entry.
    return seen.sorted()
}
