package pele

/**
 * The result of [preprocess].
 *
 * @property text The source with the front matter, the directives and the `%%` comment lines
 *   removed (and HTML tag attributes requoted): `withComments` with the comments removed.
 * @property title The diagram title from the front matter.
 * @property config The merged Mermaid config: front-matter `config:` merged, in order, with the
 *   inline `%%{init}%%` directives, later overriding earlier, so the inline directive wins on a
 *   duplicate key.
 * @property withComments The source with the front matter and the directives removed but the
 *   `%%` comments kept.
 * @property lineOffset The number of lines taken up by the front matter.
 */
class Preprocessed(
  val text: String,
  val title: String?,
  val config: Map<String, Any?>,
  val withComments: String,
  val lineOffset: Int,
)
