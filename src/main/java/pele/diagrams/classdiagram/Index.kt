/*
 * Registers the class diagram: parse fills a fresh ClassDb from the source, first setting the
 * title only when it is non-empty, and render hands that ClassDb with the config and options to
 * renderClass.
 */
package pele.diagrams.classdiagram

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** Class diagram: full pipeline. */
val classDiagram: Diagram<ClassDb> = object : Diagram<ClassDb> {
    override val type = "class"
    override val math = true
    override fun parse(source: String, config: Map<String, Any?>, title: String?, lineOffset: Int, limits: ParseLimits): ClassDb =
        ClassDb().also { d ->
            if (!title.isNullOrEmpty()) d.title = title
            parseClassDiagram(source, d)
        }
    override fun render(model: ClassDb, config: Map<String, Any?>, options: RenderOptions): Rendered = renderClass(model, config, options)
}
