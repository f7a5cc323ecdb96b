/*
 * Holds two nullable references that start as null, and c() always throws NullPointerException.
 */
package b.o

class g_2() {
    var a: f_2.c_2? = null
    var b: c_2? = null

    fun c() {
        throw NullPointerException()
    }
}
