@file:JvmName("TokensKt")

package pele.diagrams.sequence

// Display names of the token ids in T, indexed by id.
internal val TOKEN_NAMES: List<String> = listOf(
    "\$end", "INVALID", "INVALID", "NEWLINE", "SD", "create", "box", "restOfLine", "end", "autonumber",
    "NUM", "off", "activate", "deactivate", "title", "legacy_title", "acc_title", "acc_title_value",
    "acc_descr", "acc_descr_value", "acc_descr_multiline_value", "loop", "rect", "opt", "alt", "par",
    "par_over", "critical", "break", "option", "and", "else", "participant", "AS", "participant_actor",
    "destroy", "note", "over", "links", "link", "properties", "details", ",", "left_of", "right_of", "+", "-",
    "()", "ACTOR", "CONFIG_START", "CONFIG_CONTENT", "CONFIG_END", "TXT",
    "SOLID_OPEN_ARROW", "DOTTED_OPEN_ARROW", "SOLID_ARROW", "BIDIRECTIONAL_SOLID_ARROW", "DOTTED_ARROW", "BIDIRECTIONAL_DOTTED_ARROW",
    "SOLID_CROSS", "DOTTED_CROSS", "SOLID_POINT", "DOTTED_POINT", "SOLID_ARROW_TOP", "SOLID_ARROW_BOTTOM",
    "STICK_ARROW_TOP", "STICK_ARROW_BOTTOM", "SOLID_ARROW_TOP_DOTTED", "SOLID_ARROW_BOTTOM_DOTTED", "STICK_ARROW_TOP_DOTTED", "STICK_ARROW_BOTTOM_DOTTED",
    "SOLID_ARROW_TOP_REVERSE", "SOLID_ARROW_BOTTOM_REVERSE", "STICK_ARROW_TOP_REVERSE", "STICK_ARROW_BOTTOM_REVERSE",
    "SOLID_ARROW_TOP_REVERSE_DOTTED", "SOLID_ARROW_BOTTOM_REVERSE_DOTTED", "STICK_ARROW_TOP_REVERSE_DOTTED", "STICK_ARROW_BOTTOM_REVERSE_DOTTED",
)
