package pele.util

import pele.js.jsReplace
import pele.js.jsSplit
import pele.js.jsTrim

/** One cursor over the source's lines, with carriage returns replaced before splitting. */
internal class Reader(src: String) {
    /**
     * Each carriage return becomes a newline, so "\r\n" yields an extra empty line, which
     * skipBlank passes over.
     */
    val lines: MutableList<String> = (if ('\r' in src) src.jsReplace(RE_CR, "\n") else src).jsSplit("\n").toMutableList()
    var i = 0

    /** Leading spaces on the current line; a tab there is an error. */
    fun indent(): Int {
        val line = lines[i]
        var k = 0
        while (k < line.length && line[k] == ' ') k++
        if (k < line.length && line[k] == '\t') throw YamlError("YAML: tabs are not allowed for indentation")
        return k
    }

    /** Steps past blank lines, `#` lines and document markers. */
    fun skipBlank() {
        while (i < lines.size) {
            val t = lines[i].jsTrim()
            // An empty trimmed line is checked before t[0], which keeps the index in range.
            if (t == "" || t[0] == '#' || t == "---") i++ else return
        }
    }
}
