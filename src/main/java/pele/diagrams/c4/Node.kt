package pele.diagrams.c4

import pele.text.Label

/** A laid-out C4 element box (person/system/container/component/node). */
internal class Node(val shape: C4Shape, form: String, val labels: List<Label>, val textH: Double,
                    x: Double, y: Double, w: Double, h: Double) : Box(x, y, w, h, form)
