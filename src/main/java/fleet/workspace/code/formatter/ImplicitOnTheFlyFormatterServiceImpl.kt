/*
 * Serves remote requests to format a document on the fly. The file descriptor is resolved to a
 * document entity, and the first registered OnTheFlyFormatterEntity whose formatter accepts the
 * document supplies a diff. That diff is applied inside a database change. The timestamp is read
 * before formatting and compared afterwards, so a diff computed for older text is dropped.
 * registerOnTheFlyFormatterService exposes this service through a closure object.
 */
package fleet.workspace.code.formatter

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.FileDescriptor
import fleet.common.document.DocumentEntity
import fleet.common.document.applyDiff
import fleet.common.document.documentIdOrFail
import fleet.common.document.mutate
import fleet.common.document.timestamp
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.formatter.ImplicitOnTheFlyFormatterApi
import fleet.util.openmap.BoundedOpenMap
import fleet.workspace.topology.workspaceServices

class ImplicitOnTheFlyFormatterServiceImpl : ImplicitOnTheFlyFormatterApi {

  override suspend fun formatDocument(fileDescriptor: FileDescriptor) {
    // An id with no entity ends the call without formatting.
    val document = byUidOrNull(fileDescriptor.documentIdOrFail()) as DocumentEntity? ?: return
    // remember the timestamp to discard results computed for an outdated document
    val initialDocTimestamp = document.timestamp
    // If several formatters accept the document, only the first one found is used.
    val formatter = byEntityType(OnTheFlyFormatterEntity::class).firstOrNull {
      it.formatter.isApplicable(document)
    }?.formatter ?: return
    formatter.formatDocument(document)?.let {
      // skip the result if the document changed while formatting
      if (initialDocTimestamp != document.timestamp) return
      change {
        document.mutate(this, BoundedOpenMap.empty()) {
          applyDiff(it)
        }
      }
    }
  }

}

fun ContributionScope.registerOnTheFlyFormatterService() {
  workspaceServices("workspace on-the-fly formatter api", ImplicitOnTheFlyFormatterServiceImplRegisterOnTheFlyFormatterServiceClosure)
}
