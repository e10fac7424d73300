package pele.util

/** A parse error raised without suppression or a stack trace. */
internal class Incomplete(override val message: String) : RuntimeException(message, null, false, false)
