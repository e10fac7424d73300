/*
 * Defines seven consecutive Int constants, INITIAL = 0 through style = 6, that are visible only
 * inside this file.
 */
package pele.diagrams.er

private object S {
    const val INITIAL = 0
    const val block = 1
    const val block_bq = 2
    const val acc_title = 3
    const val acc_descr = 4
    const val acc_descr_multiline = 5
    const val style = 6
}
