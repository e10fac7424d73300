package pele.diagrams.gantt

/**
 * An automatically chosen tick unit, its step size, and the stride in
 * milliseconds.
 */
internal class Auto(val unit: String, val step: Double, val ms: Double)
