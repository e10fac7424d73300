/*
 * Holds one relationship between the from and to aliases, with nullable text, style and numeric
 * offset fields; named attributes it does not recognise collect in extra.
 */
package pele.diagrams.c4

class C4Rel(
    var type: String,
    var from: String,
    var to: String,
    var label: String) {
    var fromAttr: C4Named? = null
    var toAttr: C4Named? = null
    var labelAttr: C4Named? = null
    var techn: String? = null
    var descr: String? = null
    var sprite: String? = null
    var tags: String? = null
    var link: String? = null
    var textColor: String? = null
    var lineColor: String? = null
    var offsetX: Double? = null
    var offsetY: Double? = null
    var extra: LinkedHashMap<String, String>? = null
}
