package pele

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreTest {
    @Test
    fun `info renders its version stamp`() {
        val result = render("info")
        assertEquals("info", result.type)
        assertTrue(result.svg.startsWith("<svg"))
        assertTrue(result.svg.contains("Pele v1.12.0"))
    }

    @Test
    fun `an unknown header is an unsupported diagram`() {
        val error = assertThrows<PeleError> { render("foo bar") }
        assertEquals(PeleErrorCode.UNSUPPORTED_DIAGRAM, error.code)
    }
}
