// Stand-in for the editor's platform: the file that a position is in.
package fleet.common.util

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.kernel.byUidOrNull

fun SourcePosition.getFileOrDirectory(): String? =
  when (val file = file) {
    is FileDescriptor.Address -> file.path
    is FileDescriptor.Document -> file.documentId.byUidOrNull<DocumentEntity>()?.location
  }
