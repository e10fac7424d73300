/*
 * Element subtype that adds a kind string, empty until set.
 */
package pele.diagrams.c4

class C4Shape : C4Element() {
    var kind: String = ""
}
