/*
 * A CancellationException subclass with no members, message or behaviour of its own.
 */
package b.o

import java.util.concurrent.CancellationException

class i_2 : CancellationException() {

}
