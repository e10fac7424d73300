package pele.diagrams.timeline

import pele.Diagram
import pele.ParseLimits
import pele.RenderOptions
import pele.Rendered

/** The timeline diagram -- a horizontal (`LR`) or vertical (`TD`) chronology.
 *
 *  ```
 *  timeline
 *      title History of Social Media
 *      2004 : Facebook
 *           : Google
 *      2005 : YouTube
 *  ```
 */
val timeline: Diagram<TimelineModel> =
  object : Diagram<TimelineModel> {
    override val type = "timeline"

    override fun parse(
      source: String,
      config: Map<String, Any?>,
      title: String?,
      lineOffset: Int,
      limits: ParseLimits,
    ): TimelineModel {
      val db = TimelineDb()
      db.title = title
      // The external title is set first, so a title statement in the source overrides it.
      parseTimeline(source, db)
      return db
    }

    override fun render(
      model: TimelineModel,
      config: Map<String, Any?>,
      options: RenderOptions,
    ): Rendered = renderTimeline(model, config, options)
  }
