// Stand-in for the editor's platform: the metadata map that goes with a document edit.
package fleet.util.openmap

class BoundedOpenMap private constructor() {
  companion object {
    fun empty(): BoundedOpenMap = BoundedOpenMap()
  }
}
