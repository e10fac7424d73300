package pele.diagrams.common

import pele.js.charCodeAt

/** Whether `word` occurs at `src[at]`, where each lowercase ASCII letter of `word` also
 *  matches its uppercase form. */
fun wordAt(src: String, at: Int, word: String): Boolean {
    for (k in word.indices) {
        val c = src.charCodeAt(at + k)
        val lo = word[k].code
        // Only word's lowercase letters relax: 'a' (97) also accepts 'A' (65). Uppercase letters
        // in word must match exactly.
        if (c != lo && !(lo in 97..122 && c == lo - 32)) return false
    }
    return true
}
