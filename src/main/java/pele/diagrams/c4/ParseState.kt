/*
 * Private integer ids for nine named states, numbered from INITIAL at zero upward.
 */
package pele.diagrams.c4

private object S {
    const val INITIAL = 0
    const val struct = 1
    const val attribute = 2
    const val string = 3
    const val string_kv = 4
    const val string_kv_key = 5
    const val string_kv_value = 6
    const val acc = 7
    const val acc_descr_multiline = 8
}
