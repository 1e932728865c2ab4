// Stand-in for the editor's platform: loggers, writing to standard error.
package fleet.util.logging

import kotlin.reflect.KClass

class KLogger(private val name: String) {
  fun debug(t: Throwable?, message: String) {
    System.err.println("DEBUG $name: $message")
  }
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(owner.java.simpleName)
}
