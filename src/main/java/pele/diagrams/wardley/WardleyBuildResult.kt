/*
 * Finished diagram data returned by WardleyBuilder.build, with every collection copied from the
 * builder. The class is open so it can be extended.
 */
package pele.diagrams.wardley

open class WardleyBuildResult(
  val nodes: List<WardleyNode>,
  val links: List<WardleyLink>,
  val trends: List<WardleyTrend>,
  val pipelines: List<WardleyPipeline>,
  val annotations: List<WardleyAnnotation>,
  val notes: List<WardleyNote>,
  val accelerators: List<WardleyForce>,
  val deaccelerators: List<WardleyForce>,
  val annotationsBox: WardleyPoint?,
  val axes: WardleyAxesConfig,
  val size: WardleySize?,
)
