/*
 * Marks a place collection as showing usages, then fills it with usage places found project-wide
 * for a deferred position, all inside withEntities for that collection.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.exists

import fleet.api.SourcePosition
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlacesFindScope
import fleet.common.places.collectPlacesWithSearchScope
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.util.UID

import kotlinx.coroutines.CoroutineScope

internal class WorkspaceNavigationApiImplFindDefinitionClosure3(
  private val navigationApi: WorkspaceNavigationApiImpl,
  private val preservedPosition: suspend () -> SourcePosition
) : suspend (CoroutineScope, PlaceCollectionEntity) -> Unit {
  override suspend fun invoke(coroutineScope: CoroutineScope, placeCollection: PlaceCollectionEntity) {
    withEntities(placeCollection) {
      // The collection may already be gone, so the subject is written only if it still exists.
      change {
        if (placeCollection.exists()) {
          placeCollection.subject = WorkspaceNavigationApiImpl.USAGE
        }
      }
      // Checked again after the transaction, before starting the search.
      if (placeCollection.exists()) {
        // One session ID shared by every createUsagePlace call in this search.
        val sessionUID = UID.random()
        // The search listens on the API's scope-change bus.
        collectPlacesWithSearchScope(
          placeCollection,
          navigationApi.usagesFactory(preservedPosition),
          PlacesFindScope.AllProject,
          navigationApi.placesScopeChangedBus,
          this
        ) { (usage, targets, allFilters) ->
          with(navigationApi) { createUsagePlace(sessionUID, usage, targets, allFilters) }
        }
      }
    }
  }
}
