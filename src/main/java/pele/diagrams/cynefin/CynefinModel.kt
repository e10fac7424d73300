/*
 * Parsed diagram passed from parse to render, exposing its accessibility title and description
 * through Accessible.
 */
package pele.diagrams.cynefin

import pele.svg.Accessible

class CynefinModel(val type: String, val title: String?, override val accTitle: String?, override val accDescr: String?,
    val domains: Map<String, CynefinDomain>, val transitions: List<CynefinTransition>,) : Accessible
