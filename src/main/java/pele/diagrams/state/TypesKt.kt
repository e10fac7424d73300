@file:Suppress("LongParameterList")
@file:JvmName("TypesKt")

package pele.diagrams.state
