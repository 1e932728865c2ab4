package fleet.workspace.code.navigation

import fleet.common.topology.ServiceEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

// Starts one collector coroutine per service inside the given scope.
internal class WorkspaceNavigationApiImplMergeFromServicesClosure1x1(
  private val services: Collection<ServiceEntity>,
  private val hasIndexingService: CompletableDeferred<Any>,
  private val block: (Service, token: Any, entities: ChannelEntities<NavigationTarget>) -> Unit,
  private val channel: ProducerScope<Pair<Service, ChannelEntities<NavigationTarget>>>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    for (s in services) {
      scope.launch(block = WorkspaceNavigationApiImplMergeFromServicesClosure1x1x1(hasIndexingService, s, block, channel))
    }
  }
}
