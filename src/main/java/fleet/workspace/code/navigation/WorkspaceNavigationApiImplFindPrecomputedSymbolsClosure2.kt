/*
 * Stateless singleton function that resolves a symbol definition to a place within a change scope
 * through symbolDefinitionPlace; its declared result type allows a null place.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.places.PlaceEntity
import fleet.protocol.code.navigation.SymbolDefinition

internal object WorkspaceNavigationApiImplFindPrecomputedSymbolsClosure2 : (ChangeScope, SymbolDefinition) -> PlaceEntity? {
  override fun invoke(changeScope: ChangeScope, definition: SymbolDefinition): PlaceEntity? = changeScope.symbolDefinitionPlace(definition)
}
