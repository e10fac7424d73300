/*
 * Collects parsed venn statements into mutable lists that renderers read through VennModel. Each
 * subset call records its sets as the current block, and single-set subsets also register their
 * identifier, so validateUnionIdentifiers accepts only sets declared by earlier single-set
 * subsets, which makes call order matter. Text and style calls normalize their inputs and append
 * them without that check.
 */
package pele.diagrams.venn

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo

/** Mutable db for the venn grammar. */
class VennDb : VennModel, IndentHost {
  override val type = "venn"
  override var title: String? = null
  override val subsets = mutableListOf<VennSubset>()
  override val textNodes = mutableListOf<VennText>()
  override val styles = mutableListOf<VennStyle>()

  private val known = mutableSetOf<String>()   // single-set definitions, for union validation
  private var current: List<String>? = null    // set identifiers of the current subset block
  /**
   * The lexer reads this flag and sets it to false when a line starts with anything other than
   * whitespace or a newline.
   */
  override var indentMode = false

  fun setDiagramTitle(title: String) {
    this.title = title
  }

  fun addSubsetData(ids: List<String>, label: String?, size: Double?) {
    val sets = normalizeIds(ids)
    current = sets
    // Only single-set subsets become known, so a union never makes its own members valid.
    if (sets.size == 1) known.add(sets[0])
    // Default size is 10 divided by the square of the raw id count, so one set gives 10 and two
    // sets give 10 / 4 = 2.5.
    val s = size ?: (10.0 / (ids.size.toDouble() * ids.size))
    subsets.add(VennSubset(sets, s, if (!label.isNullOrEmpty()) normalizeText(label) else null))
  }

  fun addTextData(ids: List<String>, id: String, label: String?) {
    val sets = normalizeIds(ids)
    textNodes.add(VennText(sets, normalizeText(id), if (!label.isNullOrEmpty()) normalizeText(label) else null))
  }

  fun addStyleData(ids: List<String>, data: List<Pair<String, String>>) {
    val map = LinkedHashMap<String, String>()
    // Empty values are stored unchanged. A repeated key keeps its first position in the map but
    // takes the later value.
    for ((k, v) in data) map[k] = if (v.isNotEmpty()) normalizeText(v) else v
    styles.add(VennStyle(normalizeIds(ids), map))
  }

  /** Throws when any identifier has no single-set definition. */
  fun validateUnionIdentifiers(ids: List<String>) {
    // Ids are passed through normalizeText before the lookup, and every unknown id is reported in
    // one error.
    val unknown = ids.map(::normalizeText).filter { it !in known }
    if (unknown.isNotEmpty()) {
      throw PeleError(
        "unknown set identifier: ${unknown.joinToString(", ")}",
        PeleErrorCode.SEMANTIC, PeleErrorInfo("venn"),
      )
    }
  }

  /** Sets of the subset declaration currently being filled. */
  fun getCurrentSets(): List<String>? = current
}
