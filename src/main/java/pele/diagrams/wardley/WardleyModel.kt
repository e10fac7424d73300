package pele.diagrams.wardley

import pele.svg.Accessible

/**
 * Parsed model: the build result plus diagram type, title and accessibility text.
 */
class WardleyModel(val type: String, val title: String?, override val accTitle: String?,
                            override val accDescr: String?, build: WardleyBuildResult) : WardleyBuildResult(
    build.nodes, build.links, build.trends, build.pipelines, build.annotations, build.notes,
    build.accelerators, build.deaccelerators, build.annotationsBox, build.axes, build.size,
), Accessible
