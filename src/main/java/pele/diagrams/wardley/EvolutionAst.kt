/*
 * Holds the ordered list of stages for the evolution axis.
 */
package pele.diagrams.wardley

class EvolutionAst(val stages: List<StageAst>)
