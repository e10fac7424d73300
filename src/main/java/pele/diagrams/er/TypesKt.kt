@file:JvmName("TypesKt")

package pele.diagrams.er
