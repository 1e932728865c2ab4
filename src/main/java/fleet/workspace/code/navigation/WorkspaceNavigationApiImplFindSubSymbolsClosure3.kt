/*
 * Shaped like a flow completion handler: it ignores the collector and any failure cause and only
 * closes targetsChannel, so readers iterating that channel can finish.
 */
package fleet.workspace.code.navigation

import fleet.protocol.code.navigation.SymbolDefinition

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

import fleet.api.codeinsight.UsagesTargetPresentation

internal class WorkspaceNavigationApiImplFindSubSymbolsClosure3(
  private val targetsChannel: Channel<UsagesTargetPresentation>,
) : suspend (FlowCollector<SymbolDefinition>, Throwable?) -> Unit {
  override suspend fun invoke(collector: FlowCollector<SymbolDefinition>, cause: Throwable?) {
    // On a channel that is already closed, close just returns false, so running this more than
    // once does not throw.
    targetsChannel.close()
  }
}
