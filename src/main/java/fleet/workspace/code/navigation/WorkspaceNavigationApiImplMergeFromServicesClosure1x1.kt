/*
 * Fans work out across services: invoking it with a coroutine scope launches one child coroutine
 * per service, each handed the same deferred flag, block and producer channel.
 */
package fleet.workspace.code.navigation

import fleet.common.topology.ServiceEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

// Starts one collector coroutine per service inside the given scope.
internal class WorkspaceNavigationApiImplMergeFromServicesClosure1x1<S : ServiceEntity<out Any>, T>(
  private val services: Collection<S>,
  private val hasIndexingService: CompletableDeferred<Boolean>,
  private val block: suspend ProducerScope<T>.(S) -> Unit,
  private val channel: ProducerScope<T>
) : suspend (CoroutineScope) -> Unit {
  /**
   * Returns once every launch is issued without waiting; the children then live and are cancelled
   * with the caller's scope.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    for (s in services) {
      // A fresh closure per iteration holds that service.
      scope.launch(block = WorkspaceNavigationApiImplMergeFromServicesClosure1x1x1(hasIndexingService, s, block, channel))
    }
  }
}
