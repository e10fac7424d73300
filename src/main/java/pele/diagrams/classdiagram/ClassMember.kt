/*
 * Parses one member line of a class into visibility, name, parameters, return type and classifier,
 * then turns those parts into display text and a CSS style. The constructor does all the parsing.
 * A "method" is tried with parseMethod first. If no parenthesised part is found, it is parsed
 * again by parseAttribute and its memberType becomes "attribute". getDisplayDetails rebuilds the
 * text from the stored fields, so only members that stayed methods get parentheses.
 */
package pele.diagrams.classdiagram

import pele.diagrams.common.parseGenericTypes
import pele.js.charCodeAt
import pele.js.jsSlice
import pele.js.jsSubstring
import pele.js.jsTrim
import pele.util.isLineEnd

class ClassMember(input: String, memberType: String) {
    var id: String = ""
    var memberType: String = memberType
    /**
     * Holds the first character when isVisibility accepts it, else stays empty.
     */
    var visibility: String = ""
    /**
     * Either "", "$" or "*"; parseClassifier maps "*" to italic and "$" to underline.
     */
    var classifier: String = ""
    var parameters: String = ""
    var returnType: String = ""

    fun getDisplayDetails(): DisplayDetails {
        var displayText = visibility + parseGenericTypes(id)
        if (this.memberType == "method") {
            displayText += "(" + parseGenericTypes(parameters.jsTrim()) + ")"
            // A method without a return type gets no " : " suffix, so "foo()" is shown as is.
            if (returnType.isNotEmpty()) {
                displayText += " : " + parseGenericTypes(returnType)
            }
        }
        return DisplayDetails(
            displayText = displayText.jsTrim(),
            cssStyle = this.parseClassifier()
        )
    }

    fun parseClassifier(): String {
        if (this.classifier == "*") {
            return "font-style:italic;"
        } else if (this.classifier == "$") {
            return "text-decoration:underline;"
        } else {
            return ""
        }
    }

    init {
        //if this is a method, parse it, if successful, we are done
        //if this is not a method or it is not a valid method
        //parse it as attribute
        if (memberType != "method" || !parseMethod(input)) {
            parseAttribute(input)
        }
        // A leading space in the parsed name is kept as a single space while all other surrounding
        // whitespace is dropped, e.g. "  foo " becomes " foo".
        id = if (id.startsWith(" ")) {
            " " + id.jsTrim()
        } else {
            id.jsTrim()
        }
    }


    private fun parseMethod(input: String): Boolean {
        val n = input.length
        var lineStart = 0
        while (lineStart < n) {
            var lineEnd = lineStart
            while (lineEnd < n && !isLineEnd(input.charCodeAt(lineEnd))) {
                lineEnd++
            }
            // Scans backward from the line end to the last ')' and then to the '(' before it; a
            // line whose '(' sits at its very start is skipped.
            var closeParen = lineEnd - 1
            while (closeParen > lineStart && input.charCodeAt(closeParen) != ')'.code) {
                closeParen--
            }
            var openParen = closeParen - 1
            while (openParen > lineStart && input.charCodeAt(openParen) != '('.code) {
                openParen--
            }
            if (openParen > lineStart) {
                var idStart = lineStart

                val firstChar = input[lineStart].toString()
                // A visibility character is taken only if something is left before '(', so "+()"
                // keeps "+" as its name.
                if (isVisibility(firstChar) && (openParen > lineStart + 1)) {
                    visibility = firstChar
                    idStart = lineStart + 1
                }

                id = input.jsSlice(idStart, openParen)

                parameters = input.jsSlice(openParen + 1, closeParen).jsTrim()

                var classifierChar = ""
                var returnTypeStart = closeParen + 1
                if (returnTypeStart < n) {
                    val afterClose = input[closeParen + 1].toString()
                    // The character right after ')' is consumed when it is a classifier or
                    // whitespace. For "+getName(int id) String$", the space is skipped here and
                    // the classifier is taken from the return type below, giving returnType
                    // "String" and classifier "$".
                    if (afterClose == "$" || afterClose == "*" || afterClose.jsTrim() == "") {
                        classifierChar = afterClose.jsTrim()
                        returnTypeStart = closeParen + 2
                    }
                }

                var returnTypeEnd = returnTypeStart
                while (returnTypeEnd < n && !isLineEnd(input.charCodeAt(returnTypeEnd))) {
                    returnTypeEnd++
                }
                returnType = input.jsSlice(returnTypeStart, returnTypeEnd).jsTrim()

                // A classifier may instead sit at the end of the return type; it is moved from
                // there into classifierChar.
                if (classifierChar == "") {
                    val test = returnType.jsSlice(-1)
                    if (test == "$" || test == "*") {
                        classifierChar = test
                        returnType = returnType.jsSlice(0, -1)
                    }
                }
                classifier = classifierChar
                return true
            }
            // The first line with a usable parenthesised part decides the whole member; the lines
            // before it are ignored.
            lineStart = lineEnd + 1
        }
        memberType = "attribute"
        return false
    }

    private fun parseAttribute(input: String) {
        val firstChar = input.jsSlice(0, 1)
        val lastChar = input.jsSlice(-1)

        // Check for visibility
        if (isVisibility(firstChar)) {
            visibility = firstChar
        }

        // Check for classifier
        if (lastChar == "$" || lastChar == "*") {
            classifier = lastChar
        }

        // Extract ID
        val startIndex = if (visibility == "") 0 else 1
        val endIndex = if (classifier == "") input.length else input.length - 1
        id = input.jsSubstring(startIndex, endIndex)
    }
}
