/*
 * Lists a display name for each token kind id from 0 to 33 in order, so indexing with a T
 * constant, such as T.COMMA at 23, yields "COMMA".
 */
@file:JvmName("TokensKt")

package pele.diagrams.xychart

internal val TOKEN_NAMES: List<String> = listOf(
    "\$end", "INVALID", "NEWLINE", "title", "acc_title", "acc_title_value",
    "acc_descr", "acc_descr_value", "acc_descr_multiline_value", "XYCHART",
    "CHART_ORIENTATION", "X_AXIS", "Y_AXIS", "ARROW_DELIMITER", "LINE", "BAR",
    "NUMBER_WITH_DECIMAL", "SQUARE_BRACES_START", "SQUARE_BRACES_END", "STR",
    "ALPHA", "COLON", "PLUS", "COMMA", "EQUALS", "MULT", "BRKT",
    "UNDERSCORE", "DOT", "AMP", "MINUS", "NUM", "SEMI", "EOF",
)
