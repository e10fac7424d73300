/*
 * Gives nine named states, INITIAL through acc_descr_multiline, consecutive integer ids from 0 to
 * 8 for use as plain constants.
 */
package pele.diagrams.xychart

object S {
    const val INITIAL = 0
    const val axis_data = 1
    const val axis_band_data = 2
    const val data = 3
    const val data_inner = 4
    const val string = 5
    const val acc_title = 6
    const val acc_descr = 7
    const val acc_descr_multiline = 8
}
