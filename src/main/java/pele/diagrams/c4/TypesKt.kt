package pele.diagrams.c4
