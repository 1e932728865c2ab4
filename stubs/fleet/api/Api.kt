// Stand-in for the editor's platform: files and positions as the APIs pass them.
package fleet.api

import fleet.util.UID

sealed class FileDescriptor {
  data class Address(val path: String) : FileDescriptor()
  data class Document(val documentId: UID) : FileDescriptor()
}

data class SourcePosition(val file: FileDescriptor, val offset: Int)
