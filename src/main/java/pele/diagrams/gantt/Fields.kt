package pele.diagrams.gantt

/**
 * Mutable date fields collected while parsing. Every field is null until
 * a value is assigned.
 */
internal class Fields {
    /**
     * Null means the field was not given, which is distinct from an explicit zero.
     */
    var year: Double? = null
    var month: Double? = null
    var day: Double? = null
    var hours: Double? = null
    var minutes: Double? = null
    var seconds: Double? = null
    var milliseconds: Double? = null
    var offset: Double? = null
    var week: Double? = null
    /**
     * Null until set, so unset differs from an explicit false.
     */
    var dayGiven: Boolean? = null
    var afternoon: Boolean? = null
}
