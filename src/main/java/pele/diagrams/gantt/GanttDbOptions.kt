package pele.diagrams.gantt

/**
 * Construction options for [GanttDb]. [warn] receives the warnings raised while
 * the tasks are scheduled.
 */
public class GanttDbOptions(public val warn: ((String) -> Unit)? = null)
