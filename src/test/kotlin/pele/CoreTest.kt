/*
 * Exercises the top-level entry points (render, parse, detectType, supports, register and
 * registered) through what they return or throw: the SVG text and sizes of a Rendered result, the
 * detected type, and the code, line, column and snippet of a PeleError. Each test builds a source
 * string, optionally with RenderOptions, and checks one behaviour. The registration test changes
 * shared registry state. Its finally block registers the built-in info diagram again, so the other
 * tests see the built-in renderer whatever order they run in.
 */
package pele

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreTest {
    @Test
    fun `info renders its version stamp`() {
        // A bare "info" header is a whole diagram, and the result's type echoes the detected
        // header.
        val result = render("info")
        assertEquals("info", result.type)
        assertTrue(result.svg.startsWith("<svg"))
        assertTrue(result.svg.contains("Pele v1.12.0"))
    }

    @Test
    fun `an unknown header is an unsupported diagram`() {
        // The three entry points must agree on an unknown header: render throws
        // UNSUPPORTED_DIAGRAM, detectType gives null and supports gives false.
        val error = assertThrows<PeleError> { render("foo bar") }
        assertEquals(PeleErrorCode.UNSUPPORTED_DIAGRAM, error.code)
        assertNull(detectType("foo bar"))
        assertFalse(supports("foo bar"))
    }

    @Test
    fun `a parsed model renders as the source does`() {
        val parsed = parse("info\ntitle Parsed")
        assertEquals("info", parsed.mermaidType)
        // Rendering the parsed model must give the same SVG as rendering the source, so both paths
        // end in the same output.
        assertEquals(render("info\ntitle Parsed").svg, render(parsed).svg)
    }

    @Test
    fun `a registered diagram replaces the built-in one, and an undetected type stays unsupported`() {
        // Ignores its source and always yields the model "own", wrapped as "<svg>own</svg>" at
        // size 1 by 1 with no links.
        val own = object : Diagram<String> {
            override val type = "info"
            override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits) = "own"
            override fun render(model: String, config: Map<String, Any?>, options: RenderOptions) = Rendered("<svg>$model</svg>", 1.0, 1.0, listOf())
        }
        // Delegates every member to own except type, so it differs only in the type it registers
        // under.
        val custom = object : Diagram<String> by own { override val type = "custom" }
        try {
            // Registering under "info" replaces the built-in diagram. "custom" is registered, yet
            // rendering that header stays unsupported, because registration alone does not make a
            // header detectable.
            register(own, custom)
            assertEquals("<svg>own</svg>", render("info").svg)
            assertTrue(registered("custom"))
            assertEquals(PeleErrorCode.UNSUPPORTED_DIAGRAM, assertThrows<PeleError> { render("custom") }.code)
        } finally {
            register(pele.diagrams.info.info)
        }
    }

    @Test
    fun `an error is located in the written source, past front matter and directives`() {
        val error = assertThrows<PeleError> { render("---\ntitle: x\n---\n%%{init: {}}%%\ninfo\n  title ok\n  foo") }
        assertEquals(PeleErrorCode.SYNTAX, error.code)
        assertEquals("info", error.type)
        assertEquals(7, error.line)
        assertEquals(3, error.column)
        assertEquals("  foo\n--^", error.snippet)
    }

    @Test
    fun `limits give limit errors`() {
        // Each case trips a different cap. In the third, the flowchart has three edges against
        // maxEdges = 2.
        assertEquals(PeleErrorCode.LIMIT, assertThrows<PeleError> { render("info", RenderOptions(limit = 3)) }.code)
        assertEquals(PeleErrorCode.LIMIT, assertThrows<PeleError> { render("info", RenderOptions(outputLimit = 10)) }.code)
        assertEquals(PeleErrorCode.LIMIT, assertThrows<PeleError> { render("flowchart LR\n A-->B\n B-->C\n C-->D", RenderOptions(maxEdges = 2)) }.code)
        // No option is set here, yet 24000 nested brackets in the directive still end in a LIMIT
        // error, so nesting depth has a cap of its own.
        val deep = "%%{init: {\"a\": " + "[".repeat(24000) + "]".repeat(24000) + "}}%%\ninfo"
        assertEquals(PeleErrorCode.LIMIT, assertThrows<PeleError> { render(deep) }.code)
    }

    @Test
    fun `links follow the link options and ids take the prefix`() {
        // One click target uses https and one uses ftp. By default only the https link survives,
        // the one link listed as A paired with its href. Widening linkSchemes keeps both in source
        // order, and links = false drops them all.
        val source = "flowchart LR\n  A --> B\n  click A \"https://example.com/a\"\n  click B \"ftp://example.com/b\""
        val result = render(source, RenderOptions(linkRel = "nofollow"))
        assertEquals(listOf("A" to "https://example.com/a"), result.links.map { it.id to it.href })
        assertTrue(result.svg.contains("<a href=\"https://example.com/a\" rel=\"nofollow\">"))
        assertEquals(listOf("https://example.com/a", "ftp://example.com/b"), render(source, RenderOptions(linkSchemes = listOf("https", "ftp"))).links.map { it.href })
        assertTrue(render(source, RenderOptions(links = false)).links.isEmpty())
        val image = "flowchart LR\n  A@{ img: \"https://example.com/a.png\", label: \"pic\" }"
        assertTrue(render(image).svg.contains("https://example.com/a.png"))
        // With images = false, the image URL must not appear anywhere in the SVG.
        assertFalse(render(image, RenderOptions(images = false)).svg.contains("https://example.com/a.png"))
        // The accessible title's id is the prefix joined to "title" by a hyphen: "zz" gives
        // "zz-title".
        assertTrue(render("info\naccTitle: Tt", RenderOptions(idPrefix = "zz")).svg.contains("<title id=\"zz-title\">Tt</title>"))
    }

    @Test
    fun `front matter and directives reach the config, the directive winning over both`() {
        val fixed = mapOf("info" to mapOf("useMaxWidth" to false))
        // The config switches max-width off, and responsive = true turns it back on over that
        // config.
        assertFalse(render("info", RenderOptions(config = fixed)).svg.contains("max-width"))
        assertTrue(render("info", RenderOptions(config = fixed, responsive = true)).svg.contains("max-width"))
        // The front matter supplies both the title and the config. A later directive setting
        // useMaxWidth to true overrides the front matter's false.
        val front = "---\ntitle: Front title\nconfig:\n  info:\n    useMaxWidth: false\n---\n"
        val result = render(front + "info")
        assertTrue(result.svg.contains("Front title"))
        assertFalse(result.svg.contains("max-width"))
        assertTrue(render(front + "%%{init: {'info': {'useMaxWidth': true}}}%%\ninfo").svg.contains("max-width"))
        // A tab used as indentation in the front matter makes it a SYNTAX error.
        assertEquals(PeleErrorCode.SYNTAX, assertThrows<PeleError> { render("---\nconfig:\n\tinfo: 1\n---\ninfo") }.code)
    }

    @Test
    fun `render options size the output`() {
        val plain = render("info")
        assertTrue(render("info", RenderOptions(fontSize = 32.0)).width > plain.width)
        // An 18-unit padding adds 20 to the width, as 2 × (18 − 8), which fits a default padding
        // of 8 per side.
        assertEquals(plain.width + 20, render("info", RenderOptions(padding = 18.0)).width)
        val wide = render("info", RenderOptions(measurer = { text, _, _ -> text.length * 20.0 }))
        // Each character measures 20. The widest text is the 12-character version stamp, giving 12
        // × 20 = 240, plus 2 × 8 padding = 256.
        assertEquals(12 * 20.0 + 16, wide.width)
    }
}
