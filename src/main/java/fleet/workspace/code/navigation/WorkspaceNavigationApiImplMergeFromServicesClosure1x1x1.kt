/*
 * Runs the producer block against one service, rechecking inside an RPC retry that the service
 * entity still exists, and reports an unready service by completing the shared deferred with true.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.exists
import fleet.common.topology.ServiceEntity
import fleet.rpc.client.RpcServiceNotReady
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class WorkspaceNavigationApiImplMergeFromServicesClosure1x1x1<S : ServiceEntity<out Any>, T>(
  private val hasIndexingService: CompletableDeferred<Boolean>,
  private val service: S,
  private val block: suspend ProducerScope<T>.(S) -> Unit,
  private val scope: ProducerScope<T>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope) {
    try {
      fleet.rpc.core.retry {
        // Checked on each retry attempt, so the block is skipped once the service entity is gone.
        if (service.exists()) {
          scope.block(service)
        }
      }
    }
    catch (_: RpcServiceNotReady) {
      // complete has no effect if the deferred is already completed, so the first completion
      // stands.
      hasIndexingService.complete(true)
    }
  }
}
