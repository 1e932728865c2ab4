/*
 * Maps a symbol definition to a place entity inside a change scope by delegating to
 * symbolDefinitionPlace.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.places.PlaceEntity
import fleet.protocol.code.navigation.SymbolDefinition

internal object WorkspaceNavigationApiImplFindTypeDefinitionClosure3 : (ChangeScope, SymbolDefinition) -> PlaceEntity by ChangeScope::symbolDefinitionPlace
