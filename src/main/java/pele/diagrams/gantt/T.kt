package pele.diagrams.gantt

/**
 * Gantt token types — the symbols of the parser grammar.
 */
@Suppress("ConstPropertyName")
object T {
    /**
     * Indexes into TOKEN_NAMES and STARTS_LINE, so these values must stay dense from 0 and agree
     * with both lists.
     */
    const val END = 0
    const val ERROR = 1
    const val open_directive = 2
    const val acc_title = 3
    const val acc_title_value = 4
    const val acc_descr = 5
    const val acc_descr_value = 6
    const val acc_descr_multiline_value = 7
    const val NL = 8
    const val href = 9
    const val callbackname = 10
    const val callbackargs = 11
    const val click = 12
    const val gantt = 13
    const val dateFormat = 14
    const val inclusiveEndDates = 15
    const val topAxis = 16
    const val axisFormat = 17
    const val tickInterval = 18
    const val includes = 19
    const val excludes = 20
    const val todayMarker = 21

    // The seven weekday_* tokens stay consecutive in this order: the parser maps a weekday token
    // to its name with one subtraction (tok - weekday_monday) into WEEKDAY_NAMES.
    const val weekday_monday = 22
    const val weekday_tuesday = 23
    const val weekday_wednesday = 24
    const val weekday_thursday = 25
    const val weekday_friday = 26
    const val weekday_saturday = 27
    const val weekday_sunday = 28
    const val weekend_friday = 29
    const val weekend_saturday = 30

    /**
     * STARTS_LINE sets weekday and weekend tokens by range (22..30), so inserting a constant
     * before 31 shifts that range.
     */
    const val date = 31
    const val title = 32
    const val accDescription = 33
    const val section = 34
    const val taskTxt = 35
    const val taskData = 36
    const val COLON = 37
    const val EOF = 38
}
