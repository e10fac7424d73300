/*
 * Maps twenty mode names, from INITIAL at 0 to FLOATING_NOTE_ID at 19, to consecutive integers,
 * and keeps them private to this file.
 */
package pele.diagrams.state

private object S {
  const val INITIAL = 0
  const val struct = 1
  const val STATE = 2
  const val STATE_STRING = 3
  const val STATE_ID = 4
  const val SCALE = 5
  const val acc_title = 6
  const val acc_descr = 7
  const val acc_descr_multiline = 8
  const val CLASSDEF = 9
  const val CLASSDEFID = 10
  const val CLASS = 11
  const val CLASS_STYLE = 12
  const val STYLE = 13
  const val STYLEDEF_STYLES = 14
  const val NOTE = 15
  const val NOTE_ID = 16
  const val NOTE_TEXT = 17
  const val FLOATING_NOTE = 18
  const val FLOATING_NOTE_ID = 19
}
