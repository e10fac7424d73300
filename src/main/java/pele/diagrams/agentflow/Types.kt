package pele.diagrams.agentflow
