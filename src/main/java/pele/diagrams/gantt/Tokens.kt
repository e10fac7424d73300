package pele.diagrams.gantt

/**
 * Parallel lists: index i in each describes the same token.
 */
class Tokens(val types: List<Int>, val texts: List<String>, val starts: List<Int>)

/**
 * Parser token names by type index, used to render the "Expecting X, got 'Y'" half of a syntax error.
 */
val TOKEN_NAMES = listOf(
    "\$end", "INVALID", "open_directive", "acc_title", "acc_title_value", "acc_descr",
    "acc_descr_value", "acc_descr_multiline_value", "NL", "href", "callbackname", "callbackargs",
    "click", "gantt", "dateFormat", "inclusiveEndDates", "topAxis", "axisFormat", "tickInterval",
    "includes", "excludes", "todayMarker", "weekday_monday", "weekday_tuesday",
    "weekday_wednesday", "weekday_thursday", "weekday_friday", "weekday_saturday",
    "weekday_sunday", "weekend_friday", "weekend_saturday", "date", "title", "accDescription",
    "section", "taskTxt", "taskData", ":", "EOF",
)
