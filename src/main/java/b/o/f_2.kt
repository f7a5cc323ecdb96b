/*
 * Declares an empty class with one empty nested class, c_2.
 */
package b.o

class f_2 {
    class c_2
}
