@file:JvmName("TokensKt")

package pele.diagrams.state

/** Symbol names indexed by token code. */
internal val TOKEN_NAMES: List<String> = listOf(
  "${'$'}end", "INVALID", "NL", "SD", "DESCR", "-->", "HIDE_EMPTY", "scale", "WIDTH", "COMPOSIT_STATE",
  "STRUCT_START", "STRUCT_STOP", "STATE_DESCR", "AS", "ID", "FORK", "JOIN", "CHOICE", "CONCURRENT", "note",
  "NOTE_TEXT", "acc_title", "acc_title_value", "acc_descr", "acc_descr_value", "acc_descr_multiline_value",
  "CLICK", "STRING", "HREF", "classDef", "CLASSDEF_ID", "DEFAULT_CLASSDEF_ID", "CLASSDEF_STYLEOPTS",
  "DEFAULT", "style", "STYLE_IDS", "STYLEDEF_STYLEOPTS", "class", "CLASSENTITY_IDS", "STYLECLASS",
  "direction_tb", "direction_bt", "direction_rl", "direction_lr", "EDGE_STATE", "STYLE_SEPARATOR",
  "left_of", "right_of", "INVALID",
)
