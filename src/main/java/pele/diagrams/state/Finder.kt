package pele.diagrams.state

import pele.js.JsRegExp

/**
 * A lazy index of the next match of [re] in [src] at or after a position. A search only
 * runs when the queried position leaves the range covered by the cached match.
 */
internal class Finder(val re: JsRegExp, val src: String) {

  var from = 0

  /**
   * -2 means no search has run yet; -1 means no match at or after from.
   */
  var next = -2

  fun at(q: Int): Int {
    // Searches again only if q precedes the cached start or passes a found match; after -1, later
    // queries reuse it.
    if (next == -2 || q < from || (next != -1 && q > next)) {
      re.lastIndex = q
      next = re.exec(src)?.index ?: -1
      from = q
    }
    return next
  }
}
