package pele.text

/** The inline-style bitmask shared by every measurer + layout. */
object Style { const val Bold = 1; const val Italic = 2; const val Mono = 4; const val Sub = 8; const val Sup = 16; const val Underline = 32 }
