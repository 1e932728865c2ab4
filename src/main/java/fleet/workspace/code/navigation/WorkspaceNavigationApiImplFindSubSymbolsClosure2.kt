/*
 * Runs one sub-symbol search at the position that preservedPosition yields. Presentation targets
 * from the result go to targetsChannel. Symbol definitions from every declaration chunk are sent
 * into the given producer scope.
 */
package fleet.workspace.code.navigation

import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.code.navigation.TypeHierarchyService

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import fleet.protocol.code.navigation.SymbolDefinition

internal class WorkspaceNavigationApiImplFindSubSymbolsClosure2(
  private val preservedPosition: suspend () -> SourcePosition,
  private val targetsChannel: Channel<UsagesTargetPresentation>,
) : suspend (ProducerScope<SymbolDefinition>, TypeHierarchyService) -> Unit {
  override suspend fun invoke(scope: ProducerScope<SymbolDefinition>, service: TypeHierarchyService) {
    // The position is read only when the function is invoked, not when it is constructed.
    val position = preservedPosition()
    val searchResult = service.getSubSymbols(position)
    for (target in searchResult.targets) {
      // Every target is handed to the channel before any declaration chunk is read, and send
      // suspends while the channel has no room.
      targetsChannel.send(target)
    }
    // Forward every symbol of each declaration chunk to the merged producer
    searchResult.declarationChunks.toFlow().collect { chunk ->
      for (target in chunk.targets) {
        scope.send(target)
      }
    }
  }
}
