/*
 * Holds the width, height and SVG content that withTitle returns, including any title band.
 */
package pele.svg

class Titled(val width: Double, val height: Double, val content: String)
