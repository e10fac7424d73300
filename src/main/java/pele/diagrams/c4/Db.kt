/*
 * Writes parsed attribute values onto C4Rel and C4Element targets. Plain strings go straight to a
 * field through setField. C4Named pairs go through named, which parses offsets as numbers, sends
 * known keys to fields and puts any other key into a lazily created extra map. put, text and label
 * build on these two functions.
 */
package pele.diagrams.c4

import pele.js.JsRegExp
import pele.js.jsParseInt

/**
 * Keys that named may write to element fields; any other key on an element goes to extra.
 */
private val ELEMENT_FIELDS = setOf(
    "label", "type", "descr", "techn", "sprite", "tags", "link", "bgColor",
    "fontColor", "borderColor", "shadowing", "shape", "legendText", "legendSprite",
)
/**
 * Rel fields reachable by key; type or bgColor on a C4Rel, for example, is not listed and so lands
 * in extra.
 */
private val REL_FIELDS = setOf(
    "label", "descr", "techn", "sprite", "tags", "link", "textColor", "lineColor",
)
internal val RE_INDENT = JsRegExp("\\n\\s+", "g")

private fun setField(target: Any, field: String, value: String) {
    // C4Rel is checked first; a field name with no matching branch, or a target of any other type,
    // is ignored.
    if (target is C4Rel) {
        when (field) {
            "label" -> target.label = value
            "descr" -> target.descr = value
            "techn" -> target.techn = value
            "sprite" -> target.sprite = value
            "tags" -> target.tags = value
            "link" -> target.link = value
            "textColor" -> target.textColor = value
            "lineColor" -> target.lineColor = value
        }
    } else if (target is C4Element) {
        when (field) {
            "label" -> target.label = value
            "type" -> target.type = value
            "descr" -> target.descr = value
            "techn" -> target.techn = value
            "sprite" -> target.sprite = value
            "tags" -> target.tags = value
            "link" -> target.link = value
            "bgColor" -> target.bgColor = value
            "fontColor" -> target.fontColor = value
            "borderColor" -> target.borderColor = value
            "shadowing" -> target.shadowing = value
            "shape" -> target.shape = value
            "legendText" -> target.legendText = value
            "legendSprite" -> target.legendSprite = value
        }
    }
}

internal fun named(target: Any, a: C4Named) {
    val key = a.key
    val value = a.value
    // Offsets are parsed only for C4Rel; on an element, offsetX falls through to extra.
    if (target is C4Rel && key == "offsetX") {
        target.offsetX = jsParseInt(value)
    } else if (target is C4Rel && key == "offsetY") {
        target.offsetY = jsParseInt(value)
    } else if (target is C4Rel && key in REL_FIELDS) {
        setField(target, key, value)
    } else if (target !is C4Rel && key in ELEMENT_FIELDS) {
        setField(target, key, value)
    } else if (target is C4Rel) {
        // Created on the first unknown key; a repeated key overwrites its earlier value.
        val m = target.extra ?: LinkedHashMap<String, String>().also { target.extra = it }
        m[key] = value
    } else if (target is C4Element) {
        val m = target.extra ?: LinkedHashMap<String, String>().also { target.extra = it }
        m[key] = value
    }
}

internal fun put(target: Any, field: String, attr: Any?) {
    if (attr == null) return
    // Any non-null value that is not a String is cast to C4Named, so another type throws
    // ClassCastException.
    if (attr is String) setField(target, field, attr) else named(target, attr as C4Named)
}

// A missing attribute leaves descr or techn as an empty string rather than null.
internal fun text(target: Any, field: String, attr: Any?) {
    if (attr == null) {
        if (target is C4Rel) {
            if (field == "descr") { if (target.descr == null) target.descr = "" }
            else if (target.techn == null) target.techn = ""
        } else if (target is C4Element) {
            if (field == "descr") { if (target.descr == null) target.descr = "" }
            else if (target.techn == null) target.techn = ""
        }
    } else {
        put(target, field, attr)
    }
}

internal fun label(target: Any, a: Any?) {
    // Cleared first so a plain string label drops any earlier named attribute.
    if (target is C4Rel) target.labelAttr = null
    else if (target is C4Element) target.labelAttr = null
    if (a is C4Named) {
        if (target is C4Rel) { target.label = ""; target.labelAttr = a }
        else if (target is C4Element) { target.label = ""; target.labelAttr = a }
        // The label stays empty unless the pair's key is label itself; key descr, for example,
        // fills descr instead.
        named(target, a)
    } else {
        val s = (a as String?) ?: ""
        if (target is C4Rel) target.label = s else if (target is C4Element) target.label = s
    }
}
