package pele.diagrams.c4

/** Token names by type id. */
val TOKEN_NAMES = listOf(
    "\$end", "INVALID", "direction_tb", "direction_bt", "direction_rl", "direction_lr", "title", "accDescription", "acc_title",
    "acc_title_value", "acc_descr", "acc_descr_value", "acc_descr_multiline_value", "NEWLINE", "C4_CONTEXT", "C4_CONTAINER",
    "C4_COMPONENT", "C4_DYNAMIC", "C4_DEPLOYMENT", "PERSON", "PERSON_EXT", "SYSTEM", "SYSTEM_DB",
    "SYSTEM_QUEUE", "SYSTEM_EXT", "SYSTEM_EXT_DB", "SYSTEM_EXT_QUEUE", "CONTAINER", "CONTAINER_DB", "CONTAINER_QUEUE",
    "CONTAINER_EXT", "CONTAINER_EXT_DB", "CONTAINER_EXT_QUEUE", "COMPONENT", "COMPONENT_DB", "COMPONENT_QUEUE",
    "COMPONENT_EXT", "COMPONENT_EXT_DB", "COMPONENT_EXT_QUEUE", "ENTERPRISE_BOUNDARY", "SYSTEM_BOUNDARY", "BOUNDARY",
    "CONTAINER_BOUNDARY", "NODE", "NODE_L", "NODE_R", "REL", "BIREL",
    "REL_U", "REL_D", "REL_L", "REL_R", "REL_B", "REL_INDEX",
    "UPDATE_EL_STYLE", "UPDATE_REL_STYLE", "UPDATE_LAYOUT_CONFIG", "EOF_IN_STRUCT", "ATTRIBUTE_EMPTY", "STR",
    "STR_KEY", "STR_VALUE", "LBRACE", "RBRACE", "EOF",
)
