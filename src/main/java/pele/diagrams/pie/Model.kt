package pele.diagrams.pie

import pele.PeleError
import pele.PeleErrorCode
import pele.PeleErrorInfo
import pele.js.JsRegExp
import pele.js.jsReplace
import pele.js.jsStr

// The two value regexes are hoisted to file level so they compile once, not on every call.
private val RE_LEADING = JsRegExp("^\\s+", "g")
private val RE_INDENT = JsRegExp("\\n\\s+", "g")

// Accessibility text is cleaned: leading whitespace stripped from the title, newline-plus-indent
// collapsed to a newline in the description.
fun buildPie(ast: PieAst, title: String?): PieModel {
  val sections: LinkedHashMap<String, Double> = linkedMapOf()
  for (s in ast.sections) {
    val label = s.label
    val value = s.value
    // Zero is allowed; only negative values are rejected, with the offending value in the message.
    if (value < 0.0) {
      throw PeleError(
        "\"" + label + "\" has invalid value: " + jsStr(value) +
          ". Negative values are not allowed in pie charts. All slice values must be >= 0.",
        PeleErrorCode.SEMANTIC,
        PeleErrorInfo("pie"),
      )
    }
    // First definition wins.
    if (!sections.containsKey(label)) sections[label] = value
  }
  // A title in the source overrides the one passed in.
  val resolvedTitle = if (!ast.title.isNullOrEmpty()) ast.title else title
  return PieModel(
    type = "pie",
    title = resolvedTitle,
    accTitle = if (!ast.accTitle.isNullOrEmpty()) jsReplace(ast.accTitle!!, RE_LEADING, "") else null,
    accDescr = if (!ast.accDescr.isNullOrEmpty()) jsReplace(ast.accDescr!!, RE_INDENT, "\n") else null,
    showData = ast.showData,
    sections = sections,
  )
}
