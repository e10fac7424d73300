package pele
