/*
 * Holds the shape and text style strings that `ink` inspects.
 */
package pele.svg

class InkStyle(
    val shape: String,
    val text: String,
)
