package pele.diagrams.block

// a parsed node reference: id plus optional label, shape delimiters and arrow directions
internal class NodeInfo(val id: String, val label: String? = null, val typeStr: String? = null, val directions: List<String>? = null)
