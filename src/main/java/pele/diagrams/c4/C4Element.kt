/*
 * Holds one C4 element's alias, label, optional named-attribute forms of both, enclosing boundary
 * and nullable text and style fields, while any unrecognised named attributes collect in the extra
 * map.
 */
package pele.diagrams.c4

open class C4Element(
    var alias: String = "",
    var label: String = "",
    var aliasAttr: C4Named? = null,
    var labelAttr: C4Named? = null,
    var parent: C4Boundary? = null) {
    var type: String? = null
    var descr: String? = null
    var techn: String? = null
    var sprite: String? = null
    var tags: String? = null
    var link: String? = null
    var bgColor: String? = null
    var fontColor: String? = null
    var borderColor: String? = null
    var shadowing: String? = null
    var shape: String? = null
    var legendText: String? = null
    var legendSprite: String? = null
    var extra: LinkedHashMap<String, String>? = null
}
