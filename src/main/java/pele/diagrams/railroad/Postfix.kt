/*
 * Lets an implementer expose an except part, which is null by default.
 */
package pele.diagrams.railroad

interface Postfix {
    val except: Parent?
        get() = null
}
