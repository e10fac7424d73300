/*
 * Provides an ordered list of token names for the ER diagram grammar, and the JvmName annotation
 * sets the generated Java class name to TokensKt.
 */
@file:JvmName("TokensKt")

package pele.diagrams.er

/**
 * The backslash makes \$end a literal name rather than a string template, and the entry at index i
 * is the i-th name.
 */
internal val TOKEN_NAMES: List<String> =
    listOf(
        "\$end", "INVALID",
        "ER_DIAGRAM", "EOF", "NEWLINE", "COLON", "STYLE_SEPARATOR",
        "BLOCK_START", "BLOCK_STOP", "SQS", "SQE",
        "acc_title", "acc_title_value", "acc_descr", "acc_descr_value", "acc_descr_multiline_value",
        "END", "SUBGRAPH",
        "direction_tb", "direction_bt", "direction_rl", "direction_lr",
        "CLASSDEF", "UNICODE_TEXT", "STYLE_TEXT", "COMMA", "CLASS", "STYLE", "SEMI",
        "NUM", "BRKT",
        "ENTITY_NAME", "DECIMAL_NUM", "ENTITY_ONE", "ATTRIBUTE_WORD",
        "ATTRIBUTE_KEY", "COMMENT",
        "ZERO_OR_ONE", "ZERO_OR_MORE", "ONE_OR_MORE", "ONLY_ONE",
        "MD_PARENT", "NON_IDENTIFYING", "IDENTIFYING",
        "WORD", "CHAR",
    )
