package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.places.PlaceEntity
import fleet.protocol.code.navigation.SymbolDefinition

internal object WorkspaceNavigationApiImplFindPrecomputedSymbolsClosure2 : (ChangeScope, SymbolDefinition) -> PlaceEntity? {
  override fun invoke(collectPlaces: ChangeScope, definition: SymbolDefinition): PlaceEntity? = collectPlaces.symbolDefinitionPlace(definition)
}
