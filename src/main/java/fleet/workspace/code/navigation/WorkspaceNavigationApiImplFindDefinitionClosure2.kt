/*
 * Resolves a deferred source position on each call, queries the navigation service there, and
 * forwards every definition found into the producer.
 */
package fleet.workspace.code.navigation

import fleet.api.SourcePosition
import fleet.common.code.navigation.NavigationService
import fleet.protocol.code.navigation.SymbolDefinition

import kotlinx.coroutines.channels.ProducerScope

internal class WorkspaceNavigationApiImplFindDefinitionClosure2(
  private val preservedPosition: suspend () -> SourcePosition
) : suspend (ProducerScope<SymbolDefinition>, NavigationService) -> Unit {
  override suspend fun invoke(scope: ProducerScope<SymbolDefinition>, navigationService: NavigationService) {
    navigationService.findDefinition(preservedPosition()).collect {
      // send suspends on a full channel, slowing collection to the consumer's pace.
      scope.send(it)
    }
  }
}
