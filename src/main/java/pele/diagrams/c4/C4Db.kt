/*
 * Collects C4 shapes, boundaries and relationships from parser calls into lists, keeping
 * insertion-ordered alias maps so that a repeated string alias updates the existing element
 * instead of appending another. Each boundary declaration pushes the current boundary onto a stack
 * and becomes current, so shapes declared afterwards get it as parent until popBoundaryParseStack
 * restores the previous one. Each boundary add therefore needs a matching pop. Style and layout
 * updates only touch elements already declared and return silently for unknown aliases.
 */
package pele.diagrams.c4

import pele.js.jsParseInt
import pele.js.jsReplace

/**
 * The C4 model database. A boundary stack tracks the boundary that newly declared
 * elements belong to.
 */
class C4Db : C4Model {
	override val type: String = "c4"

	private var c4TypeValue: String? = null
	override val c4Type: String? get() = c4TypeValue
	private var titleValue: String? = null
	override val title: String? get() = titleValue
	override var accTitle: String? = null
	override var accDescr: String? = null

	override val shapes: MutableList<C4Shape> = mutableListOf()
	/**
	 * The global root stays at index 0 as the fallback for current, but it is never put into
	 * boundaryIndex, so getC4Shape cannot find it by alias.
	 */
	override val boundaries: MutableList<C4Boundary> = mutableListOf(
		C4Boundary().apply { alias = "global"; label = "global"; type = "global" }
	)
	override val rels: MutableList<C4Rel> = mutableListOf()

	/**
	 * Default row counts, replaced by updateLayoutConfig only with parsed values of at least 1.
	 */
	override var shapeInRow: Double = 4.0
	override var boundaryInRow: Double = 2.0

	private val shapeIndex = linkedMapOf<String, C4Shape>()
	private val boundaryIndex = linkedMapOf<String, C4Boundary>()
	/**
	 * Keyed by source alias, then target alias, so each string pair maps to one C4Rel; two addRel
	 * calls for "a" to "b" update the same object.
	 */
	private val relIndex = linkedMapOf<String, LinkedHashMap<String, C4Rel>>()

	private var current: C4Boundary = boundaries[0]
	private val stack = ArrayList<C4Boundary>()   // boundaryParseStack (boundaries[0] is the global root)

	fun setC4Type(type: String) { c4TypeValue = type }
	fun setTitle(title: String) { titleValue = title }
	fun setAccDescription(descr: String) { accDescr = descr.jsReplace(RE_INDENT, "\n") }

	/**
	 * A non-string alias must be a C4Named, or the cast throws; such elements are never indexed,
	 * so each call creates a new one. The label is applied on both paths, so a redeclaration
	 * overwrites it.
	 */
	private fun <E: C4Element> element(
		list: MutableList<E>, index: MutableMap<String, E>, alias: Any?, title: Any?, make: () -> E
	): E {
		var el = if (alias is String) index[alias] else null
		if (el == null) {
			el = make()
			list.add(el)
			if (alias is String) {
				el.alias = alias
				index[alias] = el
			}
			else {
				el.aliasAttr = alias as C4Named
				named(el, alias)
			}
		}
		label(el, title)
		return el
	}

	fun addPersonOrSystem(kind: String, attrs: List<Any?>) {
		// attrs[0] is read directly, so attrs must not be empty; absent later positions become
		// null through getOrNull.
		val shape = element(shapes, shapeIndex, attrs[0], attrs.getOrNull(1)) { C4Shape() }
		text(shape, "descr", attrs.getOrNull(2))
		finishShape(shape, kind, attrs, 3)
	}

	fun addContainer(kind: String, attrs: List<Any?>) {
		val shape = element(shapes, shapeIndex, attrs[0], attrs.getOrNull(1)) { C4Shape() }
		text(shape, "techn", attrs.getOrNull(2))
		text(shape, "descr", attrs.getOrNull(3))
		// Techn comes before descr here, so sprite, tags and link start at index 4 rather than 3.
		finishShape(shape, kind, attrs, 4)
	}

	fun addComponent(kind: String, attrs: List<Any?>) = addContainer(kind, attrs)

	private fun finishShape(shape: C4Shape, kind: String, attrs: List<Any?>, at: Int) {
		put(shape, "sprite", attrs.getOrNull(at))
		put(shape, "tags", attrs.getOrNull(at + 1))
		put(shape, "link", attrs.getOrNull(at + 2))
		shape.kind = kind
		// The parent is whatever boundary is current at this call, and a redeclaration moves the
		// shape to the new scope.
		shape.parent = current
	}

	private fun boundary(attrs: List<Any?>, fallback: String): C4Boundary {
		val boundary = element(boundaries, boundaryIndex, attrs[0], attrs.getOrNull(1)) { C4Boundary() }
		// For example, with no third argument a system boundary gets type "system".
		if (attrs.getOrNull(2) == null) boundary.type = fallback
		else put(boundary, "type", attrs[2])
		return boundary
	}

	private fun open(boundary: C4Boundary) {
		// The parent must be taken from current before current is replaced, or the boundary would
		// become its own parent.
		boundary.parent = current
		stack.add(current)   // parseStack.push
		current = boundary   // inner content declares within scope
	}

	fun addContainerBoundary(attrs: List<Any?>) = addPersonOrSystemBoundary(attrs, "container")

	/**
	 * Positions: alias 0, label 1, type 2, descr 3, sprite 4, tags 5, link 6.
	 */
	fun addDeploymentNode(nodeType: String, attrs: List<Any?>) {
		val boundary = boundary(attrs, "node")
		text(boundary, "descr", attrs.getOrNull(3))
		put(boundary, "sprite", attrs.getOrNull(4))
		put(boundary, "tags", attrs.getOrNull(5))
		put(boundary, "link", attrs.getOrNull(6))
		boundary.nodeType = nodeType
		open(boundary)
	}

	fun addPersonOrSystemBoundary(attrs: List<Any?>, fallback: String = "system") {
		val boundary = boundary(attrs, fallback)
		put(boundary, "tags", attrs.getOrNull(3))
		put(boundary, "link", attrs.getOrNull(4))
		open(boundary)
	}

	fun popBoundaryParseStack() {
		current = if (stack.isEmpty()) boundaries[0] else stack.removeAt(stack.size - 1)   // empty stack falls back to the global root
	}

	fun addRel(type: String, attrs: List<Any?>) {
		val from = attrs.getOrNull(0)
		val to = attrs.getOrNull(1)
		val lbl = attrs.getOrNull(2)
		// A relationship without source, target or label is dropped.
		if (from == null || to == null || lbl == null) return

		// Only string-to-string pairs are looked up, so a C4Named endpoint always creates a new
		// relationship.
		var rel: C4Rel? = if (from is String && to is String) relIndex[from]?.get(to) else null
		if (rel == null) {
			rel = C4Rel(type, "", "", "")
			rels.add(rel)
			if (from is String && to is String) relIndex.getOrPut(from) { linkedMapOf() }[to] = rel
			if (from is String) rel.from = from else rel.fromAttr = from as C4Named
			if (to is String) rel.to = to else rel.toAttr = to as C4Named
		}
		rel.type = type   // the last statement decides the emitted arrow on redefinition
		label(rel, attrs[2])
		text(rel, "techn", attrs.getOrNull(3))
		text(rel, "descr", attrs.getOrNull(4))
		put(rel, "sprite", attrs.getOrNull(5))
		put(rel, "tags", attrs.getOrNull(6))
		put(rel, "link", attrs.getOrNull(7))
	}

	fun getC4Shape(alias: String): C4Element? = shapeIndex[alias] ?: boundaryIndex[alias]

	fun updateElStyle(type: String, attrs: List<Any?>) {
		// Shapes are searched before boundaries; an unknown alias or a non-string first argument
		// leaves everything unchanged.
		val el = (attrs.getOrNull(0) as? String)?.let { getC4Shape(it) } ?: return
		put(el, "bgColor", attrs.getOrNull(1))
		put(el, "fontColor", attrs.getOrNull(2))
		put(el, "borderColor", attrs.getOrNull(3))
		put(el, "shadowing", attrs.getOrNull(4))
		put(el, "shape", attrs.getOrNull(5))
		put(el, "sprite", attrs.getOrNull(6))
		put(el, "techn", attrs.getOrNull(7))
		put(el, "legendText", attrs.getOrNull(8))
		put(el, "legendSprite", attrs.getOrNull(9))
	}

	fun updateRelStyle(type: String, attrs: List<Any?>) {
		val from = attrs.getOrNull(0)
		val to = attrs.getOrNull(1)
		val rel = if (from is String && to is String) relIndex[from]?.get(to) else null
		if (rel == null) return

		put(rel, "textColor", attrs.getOrNull(2))
		put(rel, "lineColor", attrs.getOrNull(3))
		val x = attrs.getOrNull(4)
		val y = attrs.getOrNull(5)
		// A string offset is parsed to an integer, while a C4Named one is handed to named instead.
		if (x is String) rel.offsetX = jsParseInt(x)
		else if (x != null) named(rel, x as C4Named)
		if (y is String) rel.offsetY = jsParseInt(y)
		else if (y != null) named(rel, y as C4Named)
	}

	fun updateLayoutConfig(type: String, attrs: List<Any?>) {
		// For example, attrs ("3", null) gives 3.0 and NaN, so shapeInRow becomes 3.0 and
		// boundaryInRow keeps its value.
		val shapes = updateLayoutConfigCount(attrs.getOrNull(0))
		val boundaries = updateLayoutConfigCount(attrs.getOrNull(1))
		if (shapes >= 1) shapeInRow = shapes        // NaN compares false
		if (boundaries >= 1) boundaryInRow = boundaries
	}

	/** parseInt of the string or of the attribute's value; null gives NaN. */
	private fun updateLayoutConfigCount(attr: Any?): Double {
		if (attr == null) return Double.NaN
		// Any non-null, non-string argument must be a C4Named, or the cast throws.
		val raw = if (attr is String) attr else (attr as C4Named).value
		return jsParseInt(raw)
	}
}
