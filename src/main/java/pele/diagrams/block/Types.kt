package pele.diagrams.block
