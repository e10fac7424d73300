package pele.js

/**
 * A list of numbers that, like a JavaScript array read in a numeric context,
 * yields NaN for an out-of-range index instead of throwing.
 */
class JsNumberArray : ArrayList<Double>() {
    /**
     * An index outside 0 until size, negative included, reads as NaN instead of throwing.
     */
    override fun get(index: Int): Double = if (index < 0 || index >= size) Double.NaN else super.get(index)
}
