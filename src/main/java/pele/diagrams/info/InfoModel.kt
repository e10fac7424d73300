package pele.diagrams.info

import pele.svg.Accessible

/** The `info` model: nothing beyond the title and the accessibility fields. */
public class InfoModel(
    public val type: String,
    public val title: String?,
    override val accTitle: String?,
    override val accDescr: String?,
) : Accessible
