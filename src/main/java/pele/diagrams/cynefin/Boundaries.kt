package pele.diagrams.cynefin

import pele.js.charCodeAt
import pele.js.jsImul
import pele.js.toInt32
import pele.js.toUint32
import pele.svg.num

/** A seeded PRNG (mulberry32). Returns a float in [0, 1):
 *  t = seed + 0x6d2b79f5; t = imul(t ^ t>>>15, t | 1); t ^= t + imul(t ^ t>>>7, t | 61);
 *  then (t ^ t>>>14) >>> 0, divided by 2^32. */
fun seededRandom(seed: Double): Double {
    // Int32 wrapping keeps the arithmetic identical to the JavaScript version, so equal seeds give
    // equal curves.
    var t = toInt32(seed + 0x6d2b79f5)
    t = jsImul(t xor (t ushr 15), t or 1)
    t = t xor (t + jsImul(t xor (t ushr 7), t or 61))
    // Unsigned conversion keeps the result non-negative, so dividing by 2^32 stays in [0, 1).
    val r = (t xor (t ushr 14)).toUint32()
    return r / 4294967296.0
}

/** 32-bit string hash (hash * 31 + char code, wrapping). */
fun hashString(str: String): Int {
    var hash = 0
    for (i in 0 until str.length) {
        // Shift-and-subtract is hash * 31 with Int overflow wrapping; an empty string hashes to 0.
        hash = (hash shl 5) - hash + str.charCodeAt(i)
    }
    return hash
}

/** The configured seed when it is finite and non-zero, otherwise a hash of [id]. */
fun resolveSeed(configured: Double?, id: String): Double {
    // Zero, NaN and infinities fall back to the id hash, so each diagram still gets a stable seed.
    if (configured != null && configured.isFinite() && configured != 0.0) return configured
    return hashString(id).toDouble()
}

val FOLD = WaveOptions(segments = 7, vertical = true, pointStep = 17, controlStep = 31,
    controlShift = 7)

/** A wavy curve from [from] to [to] oscillating around [center], as a flat list of
 *  coordinates: a start point followed by cubic Bézier segments (two control points and an end point each).
 * @param o wave options. */
fun wave(from: Double, to: Double, center: Double, seed: Double,
         amplitude: Double, o: WaveOptions): List<Double> {
    // segments must be non-zero, or step divides by zero.
    val step = (to - from) / o.segments
    val alongs = mutableListOf<Double>(); val across = mutableListOf<Double>()
    for (i in 0..o.segments) {
        // Pinned ends sit exactly on center, so joined curves meet at their endpoints.
        val pinned = i == 0 && o.pinStart || i == o.segments && o.pinEnd
        alongs.add(from + i * step)
        across.add(if (pinned) center
        else center + seededRandom(seed + i * o.pointStep) * amplitude * 2 - amplitude)
    }
    val out = if (o.vertical) mutableListOf(across[0], alongs[0]) else mutableListOf(alongs[0], across[0])
    for (i in 0 until o.segments) {
        val a = alongs[i]; val b = alongs[i + 1]
        val mid = (a + b) / 2
        // Control offsets alternate in sign per segment, which gives the curve its back-and-forth
        // swing.
        val offset = amplitude * 1.5 * (if (i % 2 == 0) 1 else -1) *
            seededRandom(seed + i * o.controlStep + o.controlShift)
        // Vertical curves store x as the across value, so each pair stays in (x, y) order.
        if (o.vertical) out += listOf(across[i] + offset, mid, across[i + 1] - offset, mid, across[i + 1], alongs[i + 1])
        else out += listOf(mid, across[i] + offset, mid, across[i + 1] - offset, alongs[i + 1], across[i + 1])
    }
    return out
}

val HORIZON = WaveOptions(segments = 7, vertical = false, pointStep = 23, controlStep = 37,
    controlShift = 11)

/** A jagged vertical curve from (cx, top) to (cx, bottom), as a flat list of coordinates. */
fun cliff(cx: Double, top: Double, bottom: Double, amplitude: Double): List<Double> {
    // Fixed fractions of the height give the same jagged shape every time, with no randomness.
    val h = bottom - top
    return listOf(cx, top,
        cx + amplitude, top + h * 0.20,
        cx - amplitude * 1.5, top + h * 0.55,
        cx + amplitude * 0.5, top + h * 0.75,
        cx - amplitude, top + h * 0.85,
        cx + amplitude * 0.30, top + h * 0.95,
        cx, bottom)
}

/** The curve's cubic segments as SVG path commands, from start to end. */
fun forward(curve: List<Double>): String {
    var d = ""
    var i = 2
    // Expects a size of 2 + 6n; any other length reads past the end.
    while (i < curve.size) {
        d += "C${num(curve[i])},${num(curve[i + 1])} ${num(curve[i + 2])},${num(curve[i + 3])} ${num(curve[i + 4])},${num(curve[i + 5])}"
        i += 6
    }
    return d
}

/** The curve's cubic segments as SVG path commands, traced back from end to start. */
fun backward(curve: List<Double>): String {
    var d = ""
    // Starts at the last segment; each step emits the control points swapped, ending on the
    // previous point.
    var i = curve.size - 6
    while (i >= 2) {
        d += "C${num(curve[i + 2])},${num(curve[i + 3])} ${num(curve[i])},${num(curve[i + 1])} ${num(curve[i - 2])},${num(curve[i - 1])}"
        i -= 6
    }
    return d
}

/**
 * Starts with a move to the curve's first point, then draws its segments forward.
 */
fun curvePath(curve: List<Double>): String = "M${num(curve[0])},${num(curve[1])}" + forward(curve)
fun ellipsePath(cx: Double, cy: Double, rx: Double, ry: Double): String {
    val r = "${num(rx)},${num(ry)}"
    // Two half-ellipse arcs are used because a single arc with equal start and end points draws
    // nothing.
    return "M${num(cx - rx)},${num(cy)}" +
            "A$r 0 1,1 ${num(cx + rx)},${num(cy)}" +
            "A$r 0 1,1 ${num(cx - rx)},${num(cy)}Z"
}
