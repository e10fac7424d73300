/*
 * Renders an Ishikawa model as an SVG document in one of two forms. The horizontal form has
 * `arrange` lay out each category's bones in units local to that category: row rises, horizontal
 * offsets and how far left the labels reach. `draw` then places the categories in pairs along a
 * spine to the left of the head at x=0, growing a bounding box that sets the final translate and
 * size. When `turnToFit` passes `down` as true, `verticalCauses` instead flattens the tree into an
 * indented list with elbow edges.
 */
package pele.diagrams.ishikawa

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import pele.RenderOptions
import pele.Rendered
import pele.diagrams.common.breakLabel
import pele.diagrams.common.titleRoom
import pele.diagrams.common.turnToFit
import pele.js.jsHypot
import pele.js.jsRound
import pele.js.jsStr
import pele.js.truthy
import pele.svg.Acc
import pele.svg.escText
import pele.svg.labelSvg
import pele.svg.marker
import pele.svg.num
import pele.svg.svgDocument
import pele.text.TextMeasurer
import pele.text.defaultMeasurer
import pele.text.layoutLabel

/**
 * Leftward shift per unit of rise, so bones lean left as they move away from the spine (px = ax +
 * at - rise*SLANT).
 */
private const val SLANT = 0.5
/**
 * Length of the (SLANT, 1) vector, about 1.118, used to turn the slant into a unit direction for
 * the trim and the arrow marker.
 */
private val LENGTH = jsHypot(SLANT, 1.0)
private const val FIRST_ROW = 14.0
private const val ROW_GAP = 6.0
private const val BONE_END = 8.0
private const val TWIG_STEP = 22.0
private const val STUB = 18.0
private const val TEXT_GAP = 5.0
private const val PAIR_GAP = 26.0
private const val HEAD_GAP = 34.0
private const val TAIL = 28.0
private const val BOX_PAD_X = 10.0
private const val BOX_PAD_Y = 5.0

// Lays out one category's bones; upper-half categories take their children
// in reverse order.
private fun arrange(
  node: IshikawaNode,
  up: Boolean,
  measurer: TextMeasurer,
  size: Double,
  small: Double
): Category {
  val label = layoutLabel(node.text, false, measurer, size, 180.0)
  // Minimum row height before the gap, e.g. small 14 gives 21.
  val rowHeight = jsRound(small * 1.5)

  val bones = ArrayList<Bone>()
  val rows = ArrayList<Int>()

  // Iterative pre-order walk; an odd-depth frame is pushed back with its bone
  // set so its row is emitted after its children's.
  val stack = ArrayList<Frame>()
  // Pushes slot n-1 first so slot 0 is popped first; for upper categories slot s maps to child
  // n-1-s, e.g. with n=3 the last child is popped first, carrying slot 0.
  fun push(children: List<IshikawaNode>, depth: Int, parent: Int) {
    val n = children.size
    for (slot in n - 1 downTo 0) {
      val c = if (up) n - 1 - slot else slot
      stack.add(Frame(children[c], depth, parent, slot, -1))
    }
  }
  // Direct children of a category start at depth 2 with no parent bone.
  push(node.children, 2, -1)
  while (stack.size > 0) {
    val frame = stack.removeAt(stack.size - 1)
    // A frame with its bone already set is the deferred marker, so it only emits the row.
    if (frame.bone != -1) {
      rows.add(frame.bone)
      continue
    }
    val index = bones.size
    bones.add(
      Bone(
        layoutLabel(frame.node.text, false, measurer, small, 200.0),
        frame.depth, frame.parent, frame.slot, frame.node.children.size, 0.0, 0.0, 0.0
      )
    )
    // Even-depth bones take their row before their descendants. Odd-depth frames sit under their
    // children on the stack, so their row follows every descendant's row.
    if (frame.depth % 2 == 0) rows.add(index)
    else {
      frame.bone = index
      stack.add(frame)
    }
    push(frame.node.children, frame.depth + 1, index)
  }

  // Rows stack outward from the spine. E.g. label height 18 with rowHeight 21 gives height 27,
  // rise 14+13.5=27.5, and the cursor moves to 41.
  var cursor = FIRST_ROW
  for (index in rows) {
    val bone = bones[index]
    val height = max(bone.label.height, rowHeight) + ROW_GAP
    bone.rise = cursor + height / 2
    cursor += height
  }

  val boxW = label.width + BOX_PAD_X * 2
  // The box is centred on the category end, so half its width always reaches left.
  var reach = boxW / 2
  for (bone in bones) {
    val parent = if (bone.parent == -1) null else bones[bone.parent]
    if (bone.depth % 2 == 0) {
      // Depth-2 bones start at 0; deeper even bones start at their parent's twig. Text ends left
      // of the twig span, e.g. at 0 with kids 2 gives -66-5 = -71.
      bone.at = parent?.at ?: 0.0
      bone.textEnd = bone.at - (if (bone.kids > 0) (bone.kids + 1) * TWIG_STEP else STUB) - TEXT_GAP
    } else {
      // Twigs sit along the parent's horizontal bone with slot 0 furthest left. Only depth-2 bones
      // have parent -1, so odd depths always have a parent.
      bone.at = parent!!.at - (parent.kids - bone.slot) * TWIG_STEP
      bone.textEnd = bone.at - TEXT_GAP
    }
    // `textEnd` is negative, so `label.width - textEnd` is the leftmost text extent before slant.
    reach = max(reach, bone.label.width - bone.textEnd)
  }

  // `cursor + BONE_END` becomes the category's `rise`, the length of its main bone measured as
  // height.
  return Category(node, label, boxW, label.height + BOX_PAD_Y * 2, bones, cursor + BONE_END, reach)
}

// Draws the diagram, letting turnToFit choose the vertical form.
fun renderIshikawa(model: IshikawaModel, _config: Map<String, Any?>, options: RenderOptions): Rendered =
  turnToFit(options) { down -> draw(model, _config, options, down) }

private fun draw(model: IshikawaModel, _config: Map<String, Any?>, options: RenderOptions, down: Boolean): Rendered {
  val size = options.fontSize ?: 16.0
  val small = jsRound(size * 0.875)
  val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val pad = options.padding ?: 8.0
  // The vertical form is built entirely by `verticalCauses`.
  if (down) return verticalCauses(model, options)
  val root = model.root

  val title = layoutLabel(model.title, false, measurer, size, 4000.0, 1)
  val titleH = if (title.height > 0) title.height + 12 else 0.0

  var minX = 0.0
  var maxX = 0.0
  var minY = 0.0
  var maxY = 0.0
  var body = ""
  if (root != null) {
    val head = layoutLabel(root.text, false, measurer, size, 200.0, 1)
    // The head is at least 48 tall; the extra headH/2 width is its rounded right end.
    val headH = max(head.height + 24, 48.0)
    val headW = head.width + 24 + headH / 2

    // Categories alternate above and below the spine, placed in pairs.
    val categories = root.children.mapIndexed { index, child ->
      arrange(child, index % 2 == 0, measurer, size, small)
    }
    // The main bone must rise past the head's half height plus the first row.
    for (category in categories) category.rise = max(category.rise, headH / 2 + FIRST_ROW)

    val xs = ArrayList<Double>()
    var x = -HEAD_GAP
    var index = 0
    while (index < categories.size) {
      if (index > 0) {
        var space = 0.0
        // The gap to the next pair is the larger of the upper and lower pairings of the previous
        // category's reach plus the next box's half width. E.g. reach 120 and boxW 80 give space
        // 160, and x moves left by 186.
        for (side in 0 until 2) {
          val before = categories.getOrNull(index - 2 + side)
          val next = categories.getOrNull(index + side)
          if (before != null) space = max(space, before.reach + (if (next != null) next.boxW / 2 else 0.0))
        }
        x -= space + PAIR_GAP
      }
      xs.add(x)
      xs.add(x)
      index += 2
    }
    // With no categories the spine still runs from -HEAD_GAP.
    val tail = if (categories.size > 0) x - TAIL else -HEAD_GAP

    maxX = headW
    minX = tail
    minY = -headH / 2
    maxY = headH / 2

    var groups = ""
    for (slot in categories.indices) {
      val category = categories[slot]
      val sign = if (slot % 2 == 0) -1 else 1
      val ax = xs[slot]
      // Maps a local offset and rise to absolute x, shifting left by the slant.
      fun px(at: Double, rise: Double): Double = ax + at - rise * SLANT

      val endX = px(0.0, category.rise)
      val endY = sign * category.rise
      // The main bone starts 7 units back along its slant, leaving room for the arrow marker at
      // (ax, 0).
      val trim = 7.0

      var d =
        "M" + num(ax - SLANT / LENGTH * trim) + "," + num(sign * trim / LENGTH) +
          "L" + num(endX) + "," + num(endY)
      var texts = ""

      for (bone in category.bones) {
        val y = sign * bone.rise
        // Even bones are horizontal from their twig to just past the text. Odd bones slant from
        // the parent's row to their own at the same local offset.
        if (bone.depth % 2 == 0) {
          d += "M" + num(px(bone.at, bone.rise)) + "," + num(y) +
            "H" + num(px(bone.textEnd + TEXT_GAP, bone.rise))
        } else {
          val from = category.bones[bone.parent].rise
          d += "M" + num(px(bone.at, from)) + "," + num(sign * from) +
            "L" + num(px(bone.at, bone.rise)) + "," + num(y)
        }
        // Right edge of the label; the label is centred half its width left of it.
        val right = px(bone.textEnd, bone.rise)
        texts += labelSvg(
          bone.label, right - bone.label.width / 2, y,
          if (bone.depth > 2) " fill=\"var(--_m)\"" else ""
        )
        minX = min(minX, right - bone.label.width)
      }

      // The box sits beyond the bone's end, further from the spine.
      val boxY = endY + sign * (category.boxH / 2)
      minX = min(minX, endX - category.boxW / 2)
      maxX = max(maxX, endX + category.boxW / 2)
      minY = min(minY, boxY - category.boxH / 2)
      maxY = max(maxY, boxY + category.boxH / 2)

      groups +=
        "<g class=\"pele-ishikawa-category\" data-id=\"${escText(category.node.text)}\">" +
        "<path class=\"pele-ishikawa-bones\" d=\"$d\" fill=\"none\" stroke=\"var(--_l)\"/>" +
        marker("arrow_point", ax, 0.0, SLANT / LENGTH, -sign / LENGTH, "var(--_l)") +
        "<rect x=\"${num(endX - category.boxW / 2)}\" y=\"${num(boxY - category.boxH / 2)}\" width=\"" +
          "${num(category.boxW)}\" height=\"${num(category.boxH)}\" fill=\"var(--_s)\" stroke=\"var(--_b)\" " +
          "style=\"rx:var(--_r)\"/>" +
        labelSvg(category.label, endX, boxY, " class=\"pele-label\"") +
        (if (texts != "") "<g class=\"pele-ishikawa-causes\" font-size=\"${jsStr(small)}\">$texts</g>" else "") +
        "</g>"
    }

    // The head outline runs from x=0 to a semicircle of radius r; the spine stops at -7 for the
    // arrow at the origin.
    val r = headH / 2
    body =
      "<path class=\"pele-ishikawa-spine\" d=\"M${num(tail)},0H${num(-7.0)}\" " +
        "fill=\"none\" stroke=\"var(--_l)\"/>" +
        marker("arrow_point", 0.0, 0.0, 1.0, 0.0, "var(--_l)") +
        groups +
        "<g class=\"pele-ishikawa-head\" data-id=\"${escText(root.text)}\">" +
        "<path d=\"M0,${num(-r)}H${num(headW - r)}A${num(r)},${num(r)} 0 0 1 ${num(headW - r)},${num(r)}H0Z\" " +
          "fill=\"var(--_s)\" stroke=\"var(--_b)\" stroke-linejoin=\"round\"/>" +
        labelSvg(head, 12 + head.width / 2, 0.0, " class=\"pele-label\" font-weight=\"var(--_hw)\"") +
        "</g>"
  }

  // When the title is wider than the body, ox centres the body; subtracting minX moves its left
  // edge to the padding.
  val inner = max(maxX - minX, title.width)
  val width = ceil(inner + 2 * pad)
  val height = ceil(maxY - minY + titleH + 2 * pad)
  val ox = pad + (inner - (maxX - minX)) / 2 - minX
  val oy = pad + titleH - minY

  val svg = svgDocument(
    "ishikawa", width, height, size, options, Acc(),
    labelSvg(title, width / 2, pad + title.height / 2, " class=\"pele-title\" font-weight=\"var(--_tw)\"") +
      (if (body != "") "<g transform=\"translate(${num(ox)},${num(oy)})\">$body</g>" else "")
  )
  return Rendered(svg, width, height, mutableListOf())
}

// Vertical mode: the causes as an indented tree, one wrapping row per node,
// each joined to its parent by an elbow line.
private fun verticalCauses(model: IshikawaModel, options: RenderOptions): Rendered {
  val size = options.fontSize ?: 16.0
  val small = jsRound(size * 0.875)
  val measurer = options.measurer ?: defaultMeasurer(options.fontFamily, options.fontFamilyMono)
  val pad = options.padding ?: 8.0
  val width = 140.0
  // Text room never drops below 140, even with a small maxWidth.
  val room = max(width, (options.maxWidth ?: 320.0) - pad * 2)
  val title = layoutLabel(model.title, false, measurer, size, titleRoom(options), 1)

  // Flatten in document order first so the indentation step can scale with
  // depth before anything is measured.
  val entries = ArrayList<Entry>()
  val stack = ArrayList<Pending>()
  val root = model.root
  if (root != null) stack.add(Pending(root, 0, -1))
  var depth = 0
  // Pre-order walk, so a parent's entry always precedes, and is positioned before, its children.
  while (stack.size > 0) {
    val pending = stack.removeAt(stack.size - 1)
    val index = entries.size
    entries.add(Entry(pending.node, pending.depth, pending.parent, 0.0, 0.0, 0.0, 0.0))
    if (pending.depth > depth) depth = pending.depth
    // Push in reverse so the first child is popped first, keeping document order.
    var c = pending.node.children.size - 1
    while (c >= 0) {
      stack.add(Pending(pending.node.children[c], pending.depth + 1, index))
      c--
    }
  }

  // Indent per level, clamped to 2..20 so the deepest level keeps about 120 units. E.g. room 304
  // and depth 4 gives 46, clamped to 20.
  val g = min(20.0, max(2.0, (room - 120) / max(1.0, depth.toDouble())))
  var y = pad + (if (truthy(title.height)) title.height + 12 else 0.0)
  var maxExtent = title.width
  var nodes = ""
  var edges = ""
  for (e in entries) {
    e.x = pad + e.depth * g
    // Each level loses its indent plus 20 for padding, but keeps at least 60.
    val textRoom = max(60.0, room - e.depth * g - 20)
    val label = breakLabel(
      layoutLabel(e.node.text, false, measurer, if (e.depth < 2) size else small, textRoom, if (e.depth < 2) 1 else 0),
      measurer, textRoom
    )
    e.label = label
    e.w = label.width + 20
    e.h = label.height + 12
    e.y = y
    y += e.h + 12
    // Extent is measured from the left padding; the padding is added back at the end.
    maxExtent = max(maxExtent, e.x - pad + e.w)
    val rx = if (e.depth == 0) 12 else 4
    // Only the head and categories get a box and bold weight.
    val framed = e.depth < 2
    nodes +=
      "<g class=\"pele-node ${if (e.depth == 0) "pele-ishikawa-head" else if (e.depth == 1) "pele-ishikawa-category" else "pele-ishikawa-cause"}\" data-id=\"${escText(e.node.text)}\">" +
      (if (framed)
        "<rect x=\"${num(e.x)}\" y=\"${num(e.y)}\" width=\"${num(e.w)}\" height=\"${num(e.h)}\" rx=\"$rx\" " +
          "fill=\"var(--_s)\" stroke=\"var(--_b)\"/>"
       else "") +
      labelSvg(
        label, e.x + e.w / 2, e.y + e.h / 2,
        " class=\"pele-label\"" +
          (if (e.depth < 2) " font-weight=\"var(--_hw)\"" else "") +
          (if (e.depth > 1) " font-size=\"${jsStr(small)}\"" else "")
      ) +
      "</g>"
    if (e.parent >= 0) {
      val p = entries[e.parent]
      // Elbow edge: down a rail at half an indent from the parent's bottom to the child's middle,
      // then right to the child's left edge.
      val rail = p.x + g / 2
      edges +=
        "<path class=\"pele-edge\" d=\"M${num(rail)},${num(p.y + p.h)}V${num(e.y + e.h / 2)}H${num(e.x)}\" " +
          "fill=\"none\" stroke=\"var(--_b)\"/>"
    }
  }

  val totalWidth = ceil(maxExtent + 2 * pad)
  // y - 12 drops the gap after the last row; the height always covers at least the title.
  val height = ceil(max(pad + title.height, y - 12) + pad)
  val content = labelSvg(
    title, totalWidth / 2, pad + title.height / 2,
    " class=\"pele-title\" font-weight=\"var(--_tw)\""
  ) + edges + nodes
  return Rendered(
    svgDocument("ishikawa", totalWidth, height, size, options, Acc(), content),
    totalWidth, height, mutableListOf()
  )
}
