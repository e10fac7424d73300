package pele.diagrams.railroad
