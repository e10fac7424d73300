package pele.diagrams.agentflow

/**
 * A label, title or edge text as parsed, with its label type: `text`, `string` or `markdown`,
 * decided by the first token of the run.
 */
class FlowText(val text: String, val type: String)
