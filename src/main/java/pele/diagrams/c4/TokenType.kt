/*
 * Integer ids for every token kind. TOKEN_NAMES uses the same ids as its indexes for error
 * messages. The parser depends on this order: headers 14–18, elements 19–38 in step with KINDS,
 * boundaries 39–42, nodes 43–45 in step with NODE_TYPES, relations 46–53 in step with REL_TYPES,
 * and style updates 54–56. Reordering or inserting ids changes which db call and which kind string
 * each statement gets.
 */
package pele.diagrams.c4

/** Token-type ids of the c4 dialect. */
object T {
    /**
     * The final token the parser demands after EOF.
     */
    const val END = 0
    /**
     * Makes the parser raise a syntax error with no expected-token message.
     */
    const val ERROR = 1
    const val direction_tb = 2
    const val direction_bt = 3
    const val direction_rl = 4
    const val direction_lr = 5
    const val title = 6
    const val accDescription = 7
    const val acc_title = 8
    const val acc_title_value = 9
    const val acc_descr = 10
    const val acc_descr_value = 11
    const val acc_descr_multiline_value = 12
    const val NEWLINE = 13
    const val C4_CONTEXT = 14
    const val C4_CONTAINER = 15
    const val C4_COMPONENT = 16
    const val C4_DYNAMIC = 17
    const val C4_DEPLOYMENT = 18
    const val PERSON = 19
    const val PERSON_EXT = 20
    const val SYSTEM = 21
    const val SYSTEM_DB = 22
    const val SYSTEM_QUEUE = 23
    const val SYSTEM_EXT = 24
    const val SYSTEM_EXT_DB = 25
    const val SYSTEM_EXT_QUEUE = 26
    const val CONTAINER = 27
    const val CONTAINER_DB = 28
    const val CONTAINER_QUEUE = 29
    const val CONTAINER_EXT = 30
    const val CONTAINER_EXT_DB = 31
    const val CONTAINER_EXT_QUEUE = 32
    const val COMPONENT = 33
    const val COMPONENT_DB = 34
    const val COMPONENT_QUEUE = 35
    const val COMPONENT_EXT = 36
    const val COMPONENT_EXT_DB = 37
    const val COMPONENT_EXT_QUEUE = 38
    const val ENTERPRISE_BOUNDARY = 39
    const val SYSTEM_BOUNDARY = 40
    const val BOUNDARY = 41
    const val CONTAINER_BOUNDARY = 42
    const val NODE = 43
    const val NODE_L = 44
    const val NODE_R = 45
    const val REL = 46
    const val BIREL = 47
    const val REL_U = 48
    const val REL_D = 49
    const val REL_L = 50
    const val REL_R = 51
    const val REL_B = 52
    const val REL_INDEX = 53
    const val UPDATE_EL_STYLE = 54
    const val UPDATE_REL_STYLE = 55
    const val UPDATE_LAYOUT_CONFIG = 56
    const val EOF_IN_STRUCT = 57
    const val ATTRIBUTE_EMPTY = 58
    const val STR = 59
    const val STR_KEY = 60
    const val STR_VALUE = 61
    const val LBRACE = 62
    const val RBRACE = 63
    const val EOF = 64
}
