/*
 * A mutable tree for a whole diagram, which a parser can fill one statement at a time. Single
 * settings are nullable vars that stay null until set, and each repeated directive gets its own
 * list, starting empty. The annotations and annotation lists hold different element types.
 */
package pele.diagrams.wardley

class WardleyAst(
  var title: String? = null,
  var accTitle: String? = null,
  var accDescr: String? = null,
  var size: SizeAst? = null,
  var evolution: EvolutionAst? = null,
  val anchors: MutableList<AnchorAst> = mutableListOf(),
  val components: MutableList<ComponentAst> = mutableListOf(),
  val links: MutableList<LinkAst> = mutableListOf(),
  val evolves: MutableList<EvolveAst> = mutableListOf(),
  val pipelines: MutableList<PipelineAst> = mutableListOf(),
  val notes: MutableList<NoteAst> = mutableListOf(),
  val annotations: MutableList<AnnotationsAst> = mutableListOf(),
  val annotation: MutableList<AnnotationAst> = mutableListOf(),
  val accelerators: MutableList<AcceleratorAst> = mutableListOf(),
  val deaccelerators: MutableList<DeacceleratorAst> = mutableListOf(),
)
