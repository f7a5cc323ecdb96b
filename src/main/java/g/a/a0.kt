/*
 * Declares an interface that has no members at all.
 */
package g.a

interface a0
