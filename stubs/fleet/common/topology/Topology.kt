// Stand-in for the editor's platform: services as entities, and the registration of API implementations.
package fleet.common.topology

import com.jetbrains.rhizomedb.Entity
import fleet.rpc.RemoteApiDescriptor

interface ServiceEntity<T : Any> : Entity

class ApiRegistration {
  val implementations = HashMap<RemoteApiDescriptor<*>, Any>()

  // the host's part: the implementation registered under a descriptor
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> find(descriptor: RemoteApiDescriptor<T>): T = implementations[descriptor] as? T ?: error("$descriptor is not registered")
}

fun <T : Any> ApiRegistration.register(descriptor: RemoteApiDescriptor<T>, implementation: T) {
  implementations[descriptor] = implementation
}
