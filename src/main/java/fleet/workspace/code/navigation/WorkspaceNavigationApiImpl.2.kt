package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.code.navigation.WorkspaceNavigationApiRemoteApiDescriptorImpl
import fleet.common.document.DocumentEntity
import fleet.common.document.createAnchor
import fleet.common.document.validate
import fleet.common.fs.trimFileAddress
import fleet.common.places.PlaceEntity
import fleet.common.places.PlacesAndIndexingStatus
import fleet.common.places.createPlace
import fleet.common.topology.ServiceEntity
import fleet.common.topology.register
import fleet.common.util.getFileOrDirectory
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.withEntities
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.topology.workspaceServices
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.supervisorScope

private val logger: KLogger by lazy { KLoggers.logger(WorkspaceNavigationApiImpl::class) }

internal fun <S : ServiceEntity<out Any>, T> mergeFromServices(
  services: Collection<S>,
  block: suspend ProducerScope<T>.(S) -> Unit,
): PlacesAndIndexingStatus<T> {
  val hasIndexingService = CompletableDeferred<Boolean>()
  return PlacesAndIndexingStatus(
    data = channelFlow {
      supervisorScope(WorkspaceNavigationApiImplMergeFromServicesClosure1x1(services, hasIndexingService, block, this))
      hasIndexingService.complete(false)
    },
    hasIndexingService = hasIndexingService
  )
}

internal fun ChangeScope.symbolDefinitionPlace(symbol: SymbolDefinition): PlaceEntity =
  createPlace(
    line = symbol.location,
    description = symbol.presentation?.presentableText ?: defaultSymbolDefinitionPresentation(symbol),
    icon = symbol.presentation?.icon,
    actions = emptyList())

private fun defaultSymbolDefinitionPresentation(symbol: SymbolDefinition) =
  symbol.location.getFileOrDirectory()?.let { trimFileAddress(it) }.orEmpty()

internal suspend fun preservedPosition(sourcePosition: SourcePosition): suspend () -> SourcePosition =
  when (val file = sourcePosition.file) {
    is FileDescriptor.Address -> {
      { sourcePosition }
    }
    is FileDescriptor.Document -> {
      file.validate()
      val document: DocumentEntity = file.documentId.byUidOrNull() ?: error("document ${file.documentId} was not opened on workspace, weird")
      val anchor = change {
        createAnchor(document, sourcePosition.offset)
      }
      { withEntities(anchor) { WorkspaceNavigationApiImplPreservedPositionClosure3x1(document, anchor)(this) } }
    }
  }

fun ContributionScope.registerPlacesService() {
  workspaceServices("workspace places api") {
    register(
      WorkspaceNavigationApiRemoteApiDescriptorImpl
      ?: error("Couldn't get remoteApiDescriptor for ${WorkspaceNavigationApi::class}, enable RPC plugin"),
      WorkspaceNavigationApiImpl(contributorScope))
  }
}
