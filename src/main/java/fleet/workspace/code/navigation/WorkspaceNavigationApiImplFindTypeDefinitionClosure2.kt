/*
 * Adapts a deferred source position into a producer step: each call asks the given navigation
 * service for type definitions at that position and forwards every definition into the producer
 * scope.
 */
package fleet.workspace.code.navigation

import fleet.api.SourcePosition
import fleet.common.code.navigation.NavigationService
import fleet.protocol.code.navigation.SymbolDefinition
import kotlinx.coroutines.channels.ProducerScope

internal class WorkspaceNavigationApiImplFindTypeDefinitionClosure2(private val preservedPosition: suspend () -> SourcePosition) :
  suspend (ProducerScope<in SymbolDefinition>, NavigationService) -> Unit {
  override suspend fun invoke(scope: ProducerScope<in SymbolDefinition>, service: NavigationService) {
    // The position is fetched on each call, not when the closure is built.
    val sourcePosition = preservedPosition()
    // send suspends while the channel is full, so collecting pauses along with it.
    service.findTypeDefinition(sourcePosition).collect { scope.send(it) }
  }
}
