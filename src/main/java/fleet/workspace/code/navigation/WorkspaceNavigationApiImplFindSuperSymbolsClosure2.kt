/*
 * Streams the super symbols that the type hierarchy service finds at the position from
 * preservedPosition into the caller's producer scope, one definition at a time.
 */
package fleet.workspace.code.navigation

import fleet.api.SourcePosition
import fleet.common.code.navigation.TypeHierarchyService
import fleet.protocol.code.navigation.SymbolDefinition

import kotlinx.coroutines.channels.ProducerScope

internal class WorkspaceNavigationApiImplFindSuperSymbolsClosure2(
  private val preservedPosition: suspend () -> SourcePosition,
) : suspend (ProducerScope<SymbolDefinition>, TypeHierarchyService) -> Unit {
  override suspend fun invoke(scope: ProducerScope<SymbolDefinition>, service: TypeHierarchyService) {
    val position = preservedPosition()
    // Each definition is forwarded as soon as it arrives. The call returns only after the service
    // flow completes, and send may suspend.
    service.getSuperSymbols(position).collect { scope.send(it) }
  }
}
