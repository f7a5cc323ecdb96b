/*
 * Abstract class that adds nothing of its own beyond its supertype g.a.a0.
 */
package b.o

abstract class h_2 : g.a.a0
