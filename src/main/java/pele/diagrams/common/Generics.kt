package pele.diagrams.common

import pele.js.JsRegExp
import pele.js.jsSplitStrings

private fun tildes(text: String): Int {
    var count = 0
    var index = text.indexOf('~')
    while (index != -1) {
        count += 1
        index = text.indexOf('~', index + 1)
    }
    return count
}

/**
 * Pair the `~`s in [text] as `<` `>` open/close markers, outermost first. With an
 * odd count and a leading `~`, that leading `~` is skipped and left as it is.
 */
private fun pairTildes(text: String): String {
    val count = tildes(text)
    if (count <= 1) return text
    val leadingLone = count % 2 != 0 && text.startsWith("~")
    val chars = text.toCharArray()
    val tildePositions = ArrayList<Int>()
    // Tildes are collected after the skipped leading one, so with "~a~b~" the pairing starts at
    // index 2 and gives "~a<b>".
    for (i in (if (leadingLone) 1 else 0) until chars.size) if (chars[i] == '~') tildePositions.add(i)
    var first = 0
    var last = tildePositions.size - 1
    // The outermost unpaired tildes are matched inward; with an odd count after the skip, the
    // middle tilde is left as `~`.
    while (first < last) {
        chars[tildePositions[first]] = '<'
        chars[tildePositions[last]] = '>'
        first += 1
        last -= 1
    }
    return String(chars)
}

/**
 * Rewrite the paired `~` markers in [input] as `<`/`>`. The input is split on
 * commas, the commas kept as entries of their own; a comma whose two neighbours
 * each hold exactly one `~` is rejoined with them into a single entry before the
 * markers are paired.
 */
fun parseGenericTypes(input: String): String {
    if (!input.contains('~')) return input // no `~`, nothing to pair
    val sets = jsSplitStrings(input, RE_COMMA)
    val output = ArrayList<String>()
    var i = 0
    while (i < sets.size) {
        var set = sets[i]
        // A comma entry with neighbours on both sides is the only one that can merge, so the first
        // and last entries never rejoin.
        if (set == "," && i > 0 && i + 1 < sets.size) {
            val prev = tildes(sets[i - 1])
            val next = tildes(sets[i + 1])
            if (prev == 1 && next == 1) {
                // Rejoin: merge the three pieces into one entry, replacing the previous one.
                set = sets[i - 1] + "," + sets[i + 1]
                // This also consumes the right neighbour, so it is not emitted a second time on
                // the next pass.
                i += 1
                // The left neighbour was already pushed as its own entry, so it is dropped and
                // replaced by the merged entry.
                output.removeAt(output.size - 1)
            }
        }
        output.add(pairTildes(set))
        i += 1
    }
    return output.joinToString("")
}

/** `jsSplit`'s capturing-group variant: the comma is kept as an element, unanchored. */
private val RE_COMMA = JsRegExp("(,)")
