/*
 * Pairs a member's display text with the inline CSS style taken from its classifier.
 */
package pele.diagrams.classdiagram

class DisplayDetails(val displayText:String,val cssStyle:String){
}
