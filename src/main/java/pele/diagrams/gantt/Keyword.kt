package pele.diagrams.gantt

/**
 * One entry of the date keyword table: the first three lowercase code units of the word ([a],
 * [b], [c]; 0 where the word is shorter), its [type] (1 month name, 2 time zone name, 3 time
 * separator, 4 am/pm) and its [value] (month 1-12, zone offset in hours, or hour offset).
 */
internal class Keyword(val a: Int, val b: Int, val c: Int, val type: Int, val value: Int)
