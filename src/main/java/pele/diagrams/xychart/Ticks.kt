/*
 * Computes rounded axis ticks: tickStep picks a nice step size, tickIndex and tickValue convert
 * between values and tick positions, and ticksBetween lists the ticks that fall within a range.
 */
package pele.diagrams.xychart

import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import pele.js.jsRound

internal fun tickStep(range: Double, tickCount: Double): Double {
    val step = range / max(tickCount, 1.0)
    val power = floor(log10(step))
    val error = step / 10.0.pow(power)
    val factor = if (error >= 7.07) 10.0 else if (error >= 3.16) 5.0 else if (error >= 1.41) 2.0 else 1.0
    // Steps below 1 come back negative as a reciprocal: a range of 1 over 5 ticks gives step 0.2,
    // power -1 and factor 2, so the result -5 means a step of 1/5.
    return if (power < 0) -(10.0.pow(-power)) / factor else factor * 10.0.pow(power)
}

internal fun tickIndex(tickStep: Double, value: Double): Double =
    if (tickStep > 0) value / tickStep else value * -tickStep

internal fun tickValue(tickStep: Double, tickIndex: Double): Double =
    if (tickStep > 0) tickStep * tickIndex else tickIndex / -tickStep

internal fun ticksBetween(low: Double, high: Double, tickStep: Double): List<Double> {
    var index0 = jsRound(tickIndex(tickStep, low))
    val startVal = tickValue(tickStep, index0)
    // The rounded end indices are moved inward so that every tick lies within low..high.
    if (startVal < low) index0 += 1.0
    var index1 = jsRound(tickIndex(tickStep, high))
    val endVal = tickValue(tickStep, index1)
    if (endVal > high) index1 -= 1.0
    val out = mutableListOf<Double>()
    var tickIdx = index0
    while (tickIdx <= index1 && out.size < 100) {
        out.add(tickValue(tickStep, tickIdx))
        tickIdx += 1.0
    }
    return out
}
