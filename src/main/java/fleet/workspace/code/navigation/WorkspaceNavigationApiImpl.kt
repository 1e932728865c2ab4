package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.lookupImpl

import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.code.navigation.NavigationService
import fleet.common.code.navigation.TypeHierarchyService
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.code.navigation.WorkspaceNavigationApiRemoteApiDescriptorImpl
import fleet.common.document.DocumentEntity
import fleet.common.document.createAnchor
import fleet.common.document.validate
import fleet.common.fs.trimFileAddress
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlaceEntity
import fleet.common.places.PlacesAndIndexingStatus
import fleet.common.places.PlacesFilterEntity
import fleet.common.places.PlacesFindScope
import fleet.common.places.SearchScopeChangedEvent
import fleet.common.places.collectPlaces
import fleet.common.places.collectPlacesWithSearchScope
import fleet.common.places.createPlace
import fleet.common.topology.ServiceEntity
import fleet.common.topology.register
import fleet.common.user.UserEntity
import fleet.common.util.getFileOrDirectory
import fleet.kernel.DurableRef
import fleet.kernel.byUidOrNull
import fleet.kernel.change
import fleet.kernel.newShared
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.ref
import fleet.kernel.withEntities
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.NavigationReference
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.Usage
import fleet.rpc.client.RpcClientException
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.topology.workspaceServices

import java.util.stream.Collectors

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.supervisorScope

class WorkspaceNavigationApiImpl(private val pluginScope: PluginScope) : WorkspaceNavigationApi {

  companion object {

    private const val DEFINITION = "definition"
    const val IMPLEMENTATION = "implementation"
    const val ANCESTOR = "ancestor"
    private const val TYPE_DEFINITION = "type definition"
    const val USAGE = "usage"
  }

  /**
   * The extra buffer slot lets one emit return without waiting on a slow subscriber. With no
   * subscribers, an event is dropped.
   */
  internal val placesScopeChangedBus = MutableSharedFlow<SearchScopeChangedEvent>(extraBufferCapacity = 1)

  override suspend fun findDefinition(
    sourcePosition: SourcePosition,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity> {
    val preservedPosition = preservedPosition(sourcePosition)
    val user = ownerUserID.deref()
    val (services, indexingStatus) = mergeFromServices(byEntityType(NavigationService::class),
                                                       WorkspaceNavigationApiImplFindDefinitionClosure2(preservedPosition))
    return collectPlaces(DEFINITION, services, user, emptyFlow(), indexingStatus,
                         WorkspaceNavigationApiImplFindDefinitionClosure3(this, preservedPosition),
                         WorkspaceNavigationApiImplFindDefinitionClosure4).ref()
  }

  override suspend fun findTypeDefinition(
    sourcePosition: SourcePosition,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity> {
    val preservedPosition = preservedPosition(sourcePosition)
    val user = ownerUserID.deref()
    val (services, indexingStatus) = mergeFromServices(byEntityType(NavigationService::class),
                                                       WorkspaceNavigationApiImplFindTypeDefinitionClosure2(preservedPosition))
    return collectPlaces(TYPE_DEFINITION, services, user, emptyFlow(), indexingStatus,
                         function = WorkspaceNavigationApiImplFindTypeDefinitionClosure3).ref()
  }

  internal fun PlacesFindScope.asNavigationApiScope() =
    when (this) {
      PlacesFindScope.Everything -> NavigationApi.Scope.Everything
      PlacesFindScope.AllProject -> NavigationApi.Scope.AllProject
      PlacesFindScope.ProjectFiles -> NavigationApi.Scope.ProjectFiles
    }

  internal fun usagesFactory(preservedPositionProducer: suspend () -> SourcePosition): (PlacesFindScope) ->
  PlacesAndIndexingStatus<Triple<Usage, List<UsagesTargetPresentation>, Map<Int, String>>> {
    return WorkspaceNavigationApiImplUsagesFactoryClosure(preservedPositionProducer, this)
  }


  override suspend fun findUsages(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity> {
    val preservedPosition = preservedPosition(sourcePosition)
    val user = ownerUserID.deref()
    // Each call gets a fresh session UID, so filter entities are never shared across searches.
    val searchSessionUID = UID.random()
    return collectPlacesWithSearchScope(USAGE,
                                        usagesFactory(preservedPosition),
                                        PlacesFindScope.AllProject,
                                        placesScopeChangedBus,
                                        user,
                                        pluginScope,
                                        WorkspaceNavigationApiImplFindUsagesClosure2(this, searchSessionUID),
    ).ref()
  }

  internal fun ChangeScope.createUsagePlace(
    sessionUID: UID,
    usage: Usage,
    usagesTargetPresentation: List<UsagesTargetPresentation>,
    namedFilterIds: Map<Int, String>,
  ): PlaceEntity {
    return createPlace(
      location = usage.location,
      startOffset = usage.lineStartOffset,
      caretOffset = usage.location.offset,
      linePreview = usage.linePreview,
      usagesTargetPresentations = usagesTargetPresentation,
      access = usage.access,
      // reuse the session's filter entity with the same name, or create a new one
      filters = usage.filterResult?.stream()?.mapToObj {
        // A filter index missing from namedFilterIds maps to null instead of creating a filter
        // entity.
        namedFilterIds[it]?.let { filter ->
          lookupImpl(DbContext.threadBound.impl, WorkspaceNavigationApiImplCreateUsagePlaceUsageFiltersClosure1x1, sessionUID,
                     PlacesFilterEntity::class).find { it.name == filter }
          ?: newShared(PlacesFilterEntity::class, WorkspaceNavigationApiImplCreateUsagePlaceUsageFiltersClosure1x3(filter, sessionUID))
        }
      }?.filter(WorkspaceNavigationApiImplCreateUsagePlaceUsageFiltersClosure2)
        ?.collect(Collectors.toSet())
    )
  }

  override suspend fun findHyperlinkReferences(
    sourcePosition: SourcePosition,
  ): List<NavigationReference> {
    val preservedPosition = preservedPosition(sourcePosition)
    val hyperlinks = mutableListOf<NavigationReference>()

    byEntityType(NavigationService::class).forEach { navigationService ->
      try {
        // The position is read again for each service, so every service sees the anchor's current
        // offset. Results keep the order in which the services are iterated.
        navigationService.findReference(preservedPosition())?.let { hyperlinks.add(it) }
      }
      catch (e: RpcClientException) {
        // no need to retry it
        logger.debug(e, "findReference failed due to RPC exception $e. It wont be retried")
      }
    }

    return hyperlinks
  }

  override suspend fun updateSearchScope(newScope: PlacesFindScope, placeCollection: DurableRef<PlaceCollectionEntity>) {
    // A collection that no longer exists gets no event.
    placeCollection.derefOrNull()?.let {
      placesScopeChangedBus.emit(SearchScopeChangedEvent(newScope, it.uid))
    }
  }

  override suspend fun findSubSymbols(
    sourcePosition: SourcePosition,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity> {
    val preservedPosition = preservedPosition(sourcePosition)
    val user = ownerUserID.deref()
    // Unlimited capacity means a send never suspends, even before the presentation flow starts
    // being collected.
    val implementationChannel = Channel<UsagesTargetPresentation>(Channel.UNLIMITED)
    val (services, indexingStatus) = mergeFromServices(byEntityType(TypeHierarchyService::class),
                                                       WorkspaceNavigationApiImplFindSubSymbolsClosure2(preservedPosition, implementationChannel))
    // The completion hook gets the same channel whose consumeAsFlow feeds the presentations; that
    // flow can be collected only once.
    val subSymbolsWithCompletion = services.onCompletion(WorkspaceNavigationApiImplFindSubSymbolsClosure3(implementationChannel))
    return collectPlaces(IMPLEMENTATION,
                         subSymbolsWithCompletion,
                         user,
                         implementationChannel.consumeAsFlow(),
                         indexingStatus,
                         function = WorkspaceNavigationApiImplFindSubSymbolsClosure4).ref()
  }

  override suspend fun findSuperSymbols(
    sourcePosition: SourcePosition,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity> {
    val preservedPosition = preservedPosition(sourcePosition)
    val user = ownerUserID.deref()
    val (services, indexingStatus) = mergeFromServices(byEntityType(TypeHierarchyService::class),
                                                       WorkspaceNavigationApiImplFindSuperSymbolsClosure2(preservedPosition))
    return collectPlaces(ANCESTOR, services, user, emptyFlow(), indexingStatus,
                         function = WorkspaceNavigationApiImplFindSuperSymbolsClosure3).ref()
  }

  override suspend fun findPrecomputedSymbols(
    sourcePosition: SourcePosition,
    title: String,
    symbols: List<SymbolDefinition>,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity> {
    val user = ownerUserID.deref()
    return collectPlaces(
      title,
      symbols.asFlow(),
      user,
      function = WorkspaceNavigationApiImplFindPrecomputedSymbolsClosure2
    ).ref()
  }

}

private val logger: KLogger by lazy { KLoggers.logger(WorkspaceNavigationApiImpl::class) }

internal fun <S : ServiceEntity<out Any>, T> mergeFromServices(
  services: Collection<S>,
  block: suspend ProducerScope<T>.(S) -> Unit,
): PlacesAndIndexingStatus<T> {
  // Stays incomplete until the data flow is collected and every service block has returned.
  val hasIndexingService = CompletableDeferred<Boolean>()
  return PlacesAndIndexingStatus(
    data = channelFlow {
      // supervisorScope keeps a failing child from cancelling its siblings, and it returns only
      // after all of its children have finished.
      supervisorScope(WorkspaceNavigationApiImplMergeFromServicesClosure1x1(services, hasIndexingService, block, this))
      // complete is a no-op if the deferred was already completed, so this false applies only when
      // no service block completed it first.
      hasIndexingService.complete(false)
    },
    hasIndexingService = hasIndexingService
  )
}

internal fun ChangeScope.symbolDefinitionPlace(symbol: SymbolDefinition): PlaceEntity =
  createPlace(
    location = symbol.location,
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
      // Only documents already opened on the workspace can be anchored; any other document id
      // fails here with an error.
      val document: DocumentEntity = file.documentId.byUidOrNull() ?: error("document ${file.documentId} was not opened on workspace, weird")
      // Anchor the offset inside a change so it follows later edits to the document; the returned
      // lambda then reads the anchor's current position each time it is called.
      val anchor = change {
        createAnchor(document, sourcePosition.offset)
      };
      { withEntities(anchor) { WorkspaceNavigationApiImplPreservedPositionClosure3x1(document, anchor)(this) } }
    }
  }

fun ContributionScope.registerPlacesService() {
  workspaceServices("workspace places api") {
    // Registration fails with an error if no remote API descriptor is available.
    register(
      WorkspaceNavigationApiRemoteApiDescriptorImpl
      ?: error("Couldn't get remoteApiDescriptor for ${WorkspaceNavigationApi::class}, enable RPC plugin"),
      WorkspaceNavigationApiImpl(contributorScope))
  }
}
