package pele.diagrams.gantt

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.jsNumber
import pele.js.jsReplace
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsTrim
import pele.svg.Accessible
import pele.util.safeUrl

/**
 * The Gantt chart's store. The [GanttBuilder] API records directives as the grammar
 * reads them; [getTasks] then resolves the dates.
 */
public class GanttDb(
  private val options: GanttDbOptions = GanttDbOptions(),
) : GanttModel, GanttBuilder, Accessible {
  override val type: String = "gantt"

  override var title: String? = null

  private var accTitleText: String? = null
  override val accTitle: String? get() = accTitleText
  override var accDescr: String? = null

  private var dateFormatText: String = ""
  override val dateFormat: String get() = dateFormatText
  private var axisFormatText: String = ""
  override val axisFormat: String get() = axisFormatText
  private var tickIntervalText: String? = null
  override val tickInterval: String? get() = tickIntervalText
  private var todayMarkerText: String = ""
  override val todayMarker: String get() = todayMarkerText
  override var includes: List<String> = mutableListOf()
  override var excludes: List<String> = mutableListOf()
  override var inclusiveEndDates: Boolean = false
  override var topAxis: Boolean = false
  override var displayMode: String = ""
  private var weekdayText: String? = null
  override val weekday: String? get() = weekdayText
  private var weekendText: String = "saturday"
  override val weekend: String get() = weekendText

  override val sections: MutableList<String> = mutableListOf()
  override val links: MutableMap<String, String> = mutableMapOf()

  override val tasks: MutableList<GanttTask> = mutableListOf()
  private val byId: LinkedHashMap<String, GanttTask> = LinkedHashMap()

  private var currentSection: String = ""
  private var taskCount: Int = 0
  private var lastOrder: Int = 0
  private var lastTaskId: String? = null

  // ----- builder ------------------------------------------------------------

  override fun setDateFormat(txt: String) {
    dateFormatText = txt
  }

  override fun enableInclusiveEndDates() {
    inclusiveEndDates = true
  }

  override fun TopAxis() {
    topAxis = true
  }

  override fun setAxisFormat(txt: String) {
    axisFormatText = txt
  }

  override fun setTickInterval(txt: String) {
    tickIntervalText = txt
  }

  override fun setTodayMarker(txt: String) {
    todayMarkerText = txt
  }

  override fun setIncludes(txt: String) {
    includes = mergeTokens(includes, txt)
  }

  override fun setExcludes(txt: String) {
    excludes = mergeTokens(excludes, txt)
  }

  override fun setWeekday(txt: String) {
    weekdayText = txt
  }

  override fun setWeekend(txt: String) {
    weekendText = txt
  }

  override fun setDiagramTitle(txt: String) {
    title = txt
  }

  override fun setAccTitle(txt: String) {
    accTitleText = jsReplace(txt, RE_LEADING, "")
  }

  override fun setAccDescription(txt: String) {
    accDescr = jsReplace(txt, RE_INDENT, "\n")
  }

  override fun addSection(txt: String) {
    currentSection = txt
    sections.add(txt)
  }

  override fun addTask(descr: String, data: String) {
    var rest = data
    // A single leading colon is stripped before the data is split on commas.
    if (rest.startsWith(":")) rest = jsSlice(rest, 1)
    val fields = jsSplit(rest, ",").toMutableList()

    val task = GanttTask(
      id = "", task = descr, section = currentSection, startTime = null,
      endTime = null, renderEndTime = null, processed = false, manualEndTime = false,
      active = false, done = false, crit = false, milestone = false, vert = false,
      order = -1, classes = mutableListOf(), prevTaskId = lastTaskId,
      raw = GanttTaskRaw(data = data, start = null, end = ""),
    )

    // Leading tags such as `crit` or `done` are style flags, not fields.
    while (fields.size > 0) {
      val match = RE_TAG.exec(fields[0]) ?: break
      when (match.get(1)) {
        "active" -> task.active = true
        "milestone" -> task.milestone = true
        "crit" -> task.crit = true
        "done" -> task.done = true
        "vert" -> task.vert = true
      }
      fields.removeAt(0)
    }

    if (fields.size == 0) {
      throw PeleError(
        "Task \"${jsTrim(descr)}\" needs a duration or an end date.",
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("gantt"),
      )
    }
    if (fields.size > 3) {
      throw PeleError(
        "Task \"${jsTrim(descr)}\" has too many fields. A task takes an id, a start, and an end or duration.",
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("gantt"),
      )
    }
    for (i in fields.indices) fields[i] = jsTrim(fields[i])

    // Three fields mean id, start and end. With fewer fields an id is generated as task1, task2
    // and so on, which means a generated id can collide with a user-chosen id like "task1", and
    // the later task then replaces the earlier one in byId.
    if (fields.size == 3) {
      task.id = fields[0]
    } else {
      taskCount += 1
      task.id = "task$taskCount"
    }
    // With one field only the end is set, and the start stays null so that the task follows the
    // previous task.
    if (fields.size > 1) task.raw.start = fields[fields.size - 2]
    task.raw.end = fields[fields.size - 1]

    // Vertical markers take no row order, so the other tasks keep consecutive order numbers.
    if (!task.vert) {
      task.order = lastOrder
      lastOrder += 1
    }
    tasks.add(task)
    lastTaskId = task.id
    byId[task.id] = task
  }

  override fun setLink(ids: String, link: String) {
    val href = safeUrl(link)
    for (id in jsSplit(ids, ",")) {
      // Links are kept only for ids that already exist, so a link placed before its task is
      // declared is dropped.
      if (byId.containsKey(id)) links[id] = href
    }
    setClass(ids, "clickable")
  }

  override fun setClickEvent(ids: String, functionName: String, functionArgs: String?) {
    // Callbacks are not run here; only the clickable styling is applied.
    setClass(ids, "clickable")
  }

  fun setClass(ids: String, className: String) {
    for (id in jsSplit(ids, ",")) {
      byId[id]?.classes?.add(className)
    }
  }

  // ----- compilation --------------------------------------------------------

  private var now: Double = 0.0
  private var work: Double = 0.0
  private var includeSet: LinkedHashSet<String> = LinkedHashSet()
  private var excludeSet: LinkedHashSet<String> = LinkedHashSet()
  private var excludedDays: BooleanArray = BooleanArray(0)
  private var datedTokens: Boolean = false

  override fun getTasks(now: Double?): List<GanttTask> {
    this.now = clock(now)
    work = 0.0
    includeSet = LinkedHashSet(includes)
    excludeSet = LinkedHashSet(excludes)

    val weekendStart: Double = when (weekend) {
      "friday" -> 5.0
      "saturday" -> 6.0
      else -> Double.NaN
    }
    val excludeWeekends = excludeSet.contains("weekends")
    // Day 0 is Sunday; it counts as day 7 so that a weekend starting on Saturday
    // covers Saturday and Sunday.
    excludedDays = BooleanArray(7) { day ->
      val iso = if (day != 0) day else 7
      // With weekendStart as NaN, which is what any weekend other than friday or saturday gives,
      // neither comparison ever holds, so "weekends" excludes nothing.
      if (excludeWeekends && (iso.toDouble() == weekendStart || iso.toDouble() == weekendStart + 1)) {
        true
      } else {
        excludeSet.contains(WEEKDAYS[day].lowercase())
      }
    }

    // Whether days must also be looked up by their date text, rather than only by
    // their weekday.
    datedTokens = includes.isNotEmpty() || !RE_NUMERIC_FORMAT.test(jsTrim(dateFormat))
    for (token in excludes) {
      if (token != "weekends" && token !in DAY_NAMES) datedTokens = true
    }

    // A task may depend on a later one, so compiling is repeated, at most ten
    // more times, until every task is processed.
    for (task in tasks) {
      task.startTime = null
      task.endTime = null
      task.renderEndTime = null
      task.processed = false
      task.manualEndTime = false
    }
    var pass = compileTasks()
    var retries = 0
    // Each retry reruns every task; a task whose start or end refers to an unprocessed task keeps
    // a null time and leaves the pass incomplete. After eleven passes in all, unresolved tasks are
    // returned with null times rather than raising an error.
    while (!pass && retries < 10) {
      pass = compileTasks()
      retries += 1
    }
    return tasks
  }

  private fun compileTasks(): Boolean {
    var allProcessed = true
    for (task in tasks) {
      compileTask(task)
      allProcessed = allProcessed && task.processed
    }
    return allProcessed
  }

  private fun compileTask(task: GanttTask) {
    val rawStart = task.raw.start
    if (rawStart == null) {
      val previous = task.prevTaskId?.let { byId[it] }
      // With no start given, the task follows the task declared just before it. If that task has
      // not been processed yet, this start stays null and the task waits for a later pass.
      task.startTime = if (previous != null) previous.endTime else today()
    } else {
      getStartDate(rawStart)?.also { task.startTime = it }
    }
    val startTime = task.startTime ?: return

    task.endTime = getEndDate(startTime, task.raw.end)
    if (task.endTime == null) return

    task.processed = true
    // An end in ISO form marks the end as explicit, and checkTaskDates then leaves it unchanged.
    task.manualEndTime = parse(task.raw.end, "YYYY-MM-DD") != null
    checkTaskDates(task)
  }

  private fun references(keyword: String, list: String): List<GanttTask> {
    val found = mutableListOf<GanttTask>()
    var missing: MutableList<String>? = null
    for (id in jsSplit(list, " ")) {
      if (id == "") continue
      val task = byId[id]
      if (task != null) {
        found.add(task)
      } else {
        (missing ?: mutableListOf<String>().also { missing = it }).add(id)
      }
    }
    val unknown = missing
    if (unknown != null) {
      warn { "Gantt: \"$keyword\" refers to task ids that do not exist: ${unknown.joinToString(", ")}." }
    }
    return found
  }

  private fun getStartDate(raw: String): JsDate? {
    val str = jsTrim(raw)
    val format = jsTrim(dateFormat)

    if ((format == "x" || format == "X") && RE_DIGITS.test(str)) {
      return checked(JsDate(if (format == "X") jsNumber(str) * 1000 else jsNumber(str)), str)
    }

    RE_AFTER.exec(str)?.let { after ->
      val referenced = references("after", after.get(1)!!)
      var latest: GanttTask? = null
      for (task in referenced) {
        // "after" starts at the latest end among the referenced tasks. If none of them exist, it
        // falls back to today at midnight.
        if (latest == null || timeOf(task.endTime) > timeOf(latest.endTime)) latest = task
      }
      return if (latest != null) latest.endTime else today()
    }

    parse(str, format)?.let { return it }

    val date = JsDate(str)
    if (!isValid(date) || date.getFullYear() < -10000 || date.getFullYear() > 10000) {
      throw PeleError("Invalid date:$str", PeleErrorCode.SEMANTIC, PeleErrorInfo("gantt"))
    }
    return date
  }

  private fun checked(date: JsDate, str: String): JsDate {
    if (!isValid(date)) throw PeleError("Invalid date:$str", PeleErrorCode.SEMANTIC, PeleErrorInfo("gantt"))
    return date
  }

  private fun getEndDate(startTime: JsDate, raw: String): JsDate? {
    val str = jsTrim(raw)
    RE_UNTIL.exec(str)?.let { until ->
      val referenced = references("until", until.get(1)!!)
      var earliest: GanttTask? = null
      for (task in referenced) {
        // "until" ends at the earliest start among the referenced tasks, and falls back to today
        // when none of them exist.
        if (earliest == null || timeOf(task.startTime) < timeOf(earliest.startTime)) earliest = task
      }
      return if (earliest != null) earliest.startTime else today()
    }

    // The end is tried as a date in the chart's format before it is read as a
    // duration.
    val format = jsTrim(dateFormat)
    // Because a date is tried first, an end that also parses as a date in the chart's format is
    // never read as a duration.
    val endDate = parse(str, format)
    if (endDate != null) {
      return if (inclusiveEndDates) addDays(endDate, 1.0) else endDate
    }

    val (amount, unit) = parseDuration(str)
    if (amount.isNaN()) {
      warn {
        "Gantt: \"$str\" is neither a date in the \"$format\" format nor a duration such as \"3d\", " +
          "so the task gets no duration."
      }
      // A missing or bad duration gives a zero-length task at its start rather than an error.
      return JsDate(startTime)
    }
    val end = add(startTime, amount, unit)
    return if (isValid(end)) end else JsDate(startTime)
  }

  private fun checkTaskDates(task: GanttTask) {
    // If `manualEndTime` is set the user deliberately gave an end date, so no
    // further checks on `excludes`.
    if (excludes.size == 0 || task.manualEndTime) return

    val currentStartTime: JsDate = addDays(task.startTime!!, 1.0)
    val currentEndTime: JsDate = JsDate(task.endTime!!)
    val maxEndTime: Double = addDays(currentEndTime, 10000.0).time
    var invalid = false
    var rendered: Double? = null

    // Walks day by day from the day after the start up to the end. Each excluded day pushes the
    // end out by one day, so the loop runs longer for every excluded day it meets. For example, a
    // start on a Friday with an end two days later, with weekends excluded, moves the end out to
    // the following Monday.
    while (currentStartTime.time <= currentEndTime.time) {
      spend(400.0)
      // The render end keeps the last end that was reached before an excluded day extended it, so
      // the drawn bar can stop short of the shifted end.
      if (!invalid) rendered = currentEndTime.time

      invalid = isInvalidDate(currentStartTime)
      if (invalid) {
        currentEndTime.setDate(currentEndTime.getDate() + 1)

        // The end may move out at most 10,000 days past its first value, which bounds the loop
        // even when every weekday is excluded.
        if (currentEndTime.time > maxEndTime) {
          throw PeleError(
            "Failed to find a valid date that was not excluded by `excludes` after 10,000 iterations.",
            PeleErrorCode.SEMANTIC,
            PeleErrorInfo("gantt"),
          )
        }
      }
      currentStartTime.setDate(currentStartTime.getDate() + 1)
    }
    task.endTime = currentEndTime
    task.renderEndTime = rendered?.let(::JsDate)
  }

  /**
   * Whether [date] is excluded, and therefore not a valid place for a task to end.
   * A date listed in `includes` is never excluded.
   */
  fun isInvalidDate(date: JsDate): Boolean {
    val day = date.getDay()
    // A NaN day comes from an invalid date, and an invalid date is never treated as an excluded
    // weekday.
    val weekday = if (day.isNaN()) false else excludedDays[day.toInt()]
    if (!datedTokens) return weekday

    val template = jsTrim(dateFormat)
    val dateOnly = isoDate(date)
    var formatted: String? = dateOnly
    spend(200.0)
    if (template != "YYYY-MM-DD") {
      spend(400 + template.length * 8.0)
      formatted = format(date, template)
    }
    val text = formatted
    val listed = { set: Set<String> -> dateOnly in set || (text != null && text in set) }
    // Includes are checked first, so a listed date overrides both the weekday rule and a dated
    // exclude.
    if (listed(includeSet)) return false
    return weekday || listed(excludeSet)
  }

  /**
   * Charges [units] of work and fails once scheduling the chart has taken too much.
   */
  private fun spend(units: Double) {
    work += units
    // Work is counted across a single getTasks call, since it is reset at the start of each call.
    // Parsing, formatting and day walking all add to it, which caps the total effort for a chart
    // whatever its input.
    if (work > 4.0e8) {
      throw PeleError("The gantt chart takes too much work to schedule.", PeleErrorCode.LIMIT, PeleErrorInfo("gantt"))
    }
  }

  private fun parse(str: String, format: String): JsDate? {
    // The cost is proportional to the product of the format and input lengths. For example,
    // "YYYY-MM-DD" with "2024-01-01" costs 11 × 11 = 121 units.
    spend((format.length + 1.0) * (str.length + 1.0))
    return parseStrict(str, format, JsDate(now))
  }

  private fun today(): JsDate = JsDate(now).also { it.setHours(0.0, 0.0, 0.0, 0.0) }

  private fun warn(message: () -> String) {
    val warn = options.warn ?: return
    warn(message())
  }
}
