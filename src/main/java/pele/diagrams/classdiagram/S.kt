/*
 * Names integer codes 0 through 12, one distinct value per constant, with INITIAL as 0 and the
 * others in declaration order.
 */
package pele.diagrams.classdiagram

internal object S {
  const val INITIAL = 0
  const val string = 1
  const val bqstring = 2
  const val generic = 3
  const val callbackName = 4
  const val callbackArgs = 5
  const val accTitle = 6
  const val accDescr = 7
  const val accDescrMultiline = 8
  const val cls = 9
  const val classBody = 10
  const val namespace = 11
  const val namespaceBody = 12
}
