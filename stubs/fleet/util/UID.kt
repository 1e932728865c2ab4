// Stand-in for the editor's platform: unique identifiers.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
