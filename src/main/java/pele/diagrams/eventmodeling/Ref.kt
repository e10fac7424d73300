/*
 * Holds only the text that names a referenced frame or data entity.
 */
package pele.diagrams.eventmodeling

class Ref(val refText: String)
