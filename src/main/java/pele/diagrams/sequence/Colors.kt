/*
 * Checks whether a string is a valid CSS color, either a named keyword or an
 * rgb()/rgba()/hsl()/hsla() function. isCssColor routes on whether the text contains '(': without
 * one, the lowercased text is looked up in the keyword set; with one, isFunction checks the
 * function. isFunction splits the arguments by comma (legacy) or by spaces with an optional '/'
 * alpha. It then classifies each term through kind and checks the allowed combinations.
 */
package pele.diagrams.sequence

import pele.js.JsRegExp
import pele.js.jsSlice
import pele.js.jsSplit
import pele.js.jsSplitStrings
import pele.js.jsTrim

private const val KEYWORDS =
    "aliceblue antiquewhite aqua aquamarine azure beige bisque black blanchedalmond blue " +
    "blueviolet brown burlywood cadetblue chartreuse chocolate coral cornflowerblue cornsilk " +
    "crimson cyan darkblue darkcyan darkgoldenrod darkgray darkgreen darkgrey darkkhaki " +
    "darkmagenta darkolivegreen darkorange darkorchid darkred darksalmon darkseagreen darkslateblue " +
    "darkslategray darkslategrey darkturquoise darkviolet deeppink deepskyblue dimgray dimgrey " +
    "dodgerblue firebrick floralwhite forestgreen fuchsia gainsboro ghostwhite gold goldenrod " +
    "gray green greenyellow grey honeydew hotpink indianred indigo ivory khaki lavender " +
    "lavenderblush lawngreen lemonchiffon lightblue lightcoral lightcyan lightgoldenrodyellow " +
    "lightgray lightgreen lightgrey lightpink lightsalmon lightseagreen lightskyblue lightslategray " +
    "lightslategrey lightsteelblue lightyellow lime limegreen linen magenta maroon mediumaquamarine " +
    "mediumblue mediumorchid mediumpurple mediumseagreen mediumslateblue mediumspringgreen " +
    "mediumturquoise mediumvioletred midnightblue mintcream mistyrose moccasin navajowhite navy " +
    "oldlace olive olivedrab orange orangered orchid palegoldenrod palegreen paleturquoise " +
    "palevioletred papayawhip peachpuff peru pink plum powderblue purple rebeccapurple red " +
    "rosybrown royalblue saddlebrown salmon sandybrown seagreen seashell sienna silver skyblue " +
    "slateblue slategray slategrey snow springgreen steelblue tan teal thistle tomato turquoise " +
    "violet wheat white whitesmoke yellow yellowgreen " +
    // Global and special keywords:
    "transparent currentcolor inherit initial unset revert " +
    // System colors:
    "accentcolor accentcolortext activetext buttonborder buttonface buttontext canvas canvastext " +
    "field fieldtext graytext highlight highlighttext linktext mark marktext selecteditem " +
    "selecteditemtext visitedtext activeborder activecaption appworkspace background " +
    "buttonhighlight buttonshadow captiontext inactiveborder inactivecaption inactivecaptiontext " +
    "infobackground infotext menu menutext scrollbar threeddarkshadow threedface threedhighlight " +
    "threedlightshadow threedshadow window windowframe windowtext"

/**
 * Built on first use by splitting on single spaces; callers look up the lowercased color, so the
 * stored entries must stay lowercase.
 */
private val keywords: Set<String> by lazy { KEYWORDS.jsSplit(" ").toSet() }

/**
 * Group 1 captures the unit, if any, and the "i" flag makes the match case-insensitive; for
 * example "1.5e3deg" matches with unit "deg", while "10px" does not match at all.
 */
private val RE_TERM =
    JsRegExp("^[+-]?(?:\\d+(?:\\.\\d+)?|\\.\\d+)(?:e[+-]?\\d+)?(%|deg|grad|rad|turn)?$", "i")
private val RE_SPACES = JsRegExp("\\s+")

// 0=invalid, 1=<number>, 2=<percentage>, 3=<angle>, 4=none.
private fun kind(term: String): Int {
    // Lowercasing is needed only for the "none" test, because RE_TERM already ignores case.
    val s = term.lowercase()
    if (s == "none") return 4
    val m = RE_TERM.exec(term) ?: return 0
    // No unit gives a number and "%" gives a percentage; any other captured unit can only be deg,
    // grad, rad or turn, so it is an angle.
    val u = m.get(1)
    return when (u) {
        null -> 1
        "%" -> 2
        else -> 3
    }
}

/**
 * Alpha must be a number or a percentage; "none" is accepted only in the space syntax.
 */
private fun isAlpha(term: String, modern: Boolean): Boolean {
    val k = kind(term)
    return k == 1 || k == 2 || (modern && k == 4)
}

private fun isFunction(color: String): Boolean {
    val hsl = color.startsWith("hsl")
    val open = color.indexOf('(')
    // isFunction is reached only when '(' is present, so open is never -1; the name match is
    // case-sensitive and allows no space before '('.
    var name = color.jsSlice(0, open)
    if (name != "rgb" && name != "rgba" && name != "hsl" && name != "hsla") return false
    if (color.length > 120) return false
    // Taking the first ')' means the only ')' must be the last character.
    if (color.indexOf(')') != color.length - 1) return false
    // The -1 end drops the closing ')'.
    var s = color.jsSlice(open + 1, -1).jsTrim()
    var alpha: String? = null
    // A single comma anywhere switches the whole argument list to the legacy syntax.
    val legacy = s.contains(',')
    val args: MutableList<String>
    if (legacy) {
        args = s.jsSplit(",").map { it.jsTrim() }.toMutableList()
        // A fourth argument becomes alpha: "rgba(1,2,3,0.5)" leaves args [1,2,3] and alpha "0.5";
        // five arguments stay five and fail the count check below.
        if (args.size == 4) alpha = args.removeAt(args.size - 1)
    } else {
        val slash = s.jsSplit("/")
        if (slash.size > 2) return false
        s = slash[0].jsTrim()
        args = s.jsSplitStrings(RE_SPACES).toMutableList()
        if (slash.size == 2) alpha = slash[1].jsTrim()
    }
    // Exactly three channels are required, and a present alpha must also validate.
    if (args.size != 3 || (alpha != null && !isAlpha(alpha, modern = !legacy))) return false
    val n0 = kind(args[0])
    val n1 = kind(args[1])
    val n2 = kind(args[2])
    // Outside the legacy branch, channels may mix types: "rgb(255 50% none)" passes, but hsl space
    // syntax rejects a percentage hue.
    if (legacy) {
        // Legacy rgb needs all numbers or all percentages: "rgb(10%, 20, 30)" gives kinds 2,1,1
        // and fails. Legacy hsl needs a number or angle hue, then two percentages.
        return if (hsl) (n0 == 1 || n0 == 3) && n1 == 2 && n2 == 2
        else (n0 == 1 || n0 == 2) && n0 == n1 && n0 == n2
    }
    // Space syntax: hsl() takes <angle> in its first position.
    return intArrayOf(n0, n1, n2).withIndex().all { (i, n) ->
        n == 1 || n == 4 || (if (hsl && i == 0) n == 3 else n == 2)
    }
}

/** True when [color] is a CSS color keyword or an rgb()/rgba()/hsl()/hsla() function. */
fun isCssColor(color: String): Boolean =
    if ('(' in color) isFunction(color) else keywords.contains(color.lowercase())
