/*
 * Builds, for a given places scope, find-usages results merged across the navigation services
 * selected by entity type. For each service it resolves the position, converts the scope, starts a
 * search and streams each usage paired with that search's targets and filters. mergeFromServices
 * returns them as a PlacesAndIndexingStatus.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.byEntityType
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.code.navigation.NavigationService
import fleet.common.places.PlacesAndIndexingStatus
import fleet.common.places.PlacesFindScope
import fleet.protocol.code.navigation.Usage

internal class WorkspaceNavigationApiImplUsagesFactoryClosure(private val preservedPosition: suspend () -> SourcePosition,
                                                              private val owner: WorkspaceNavigationApiImpl) : (PlacesFindScope) -> PlacesAndIndexingStatus<Triple<Usage, List<UsagesTargetPresentation>, Map<Int, String>>> {
  override fun invoke(scope: PlacesFindScope): PlacesAndIndexingStatus<Triple<Usage, List<UsagesTargetPresentation>, Map<Int, String>>> =
    mergeFromServices(byEntityType(NavigationService::class)) { service ->
      val position = preservedPosition()
      // asNavigationApiScope is a member extension of the owner, hence the with(owner) wrapper.
      val navigationApiScope = with(owner) { scope.asNavigationApiScope() }
      // One search per service; its targets and allFilters are shared by all of its usage chunks.
      val findUsages = service.findUsages(position, navigationApiScope)
      // every usage of a chunk is sent together with the targets and filters of the whole search
      findUsages.usageChunks.toFlow().collect { chunk ->
        chunk.usages.forEach { usage ->
          send(Triple(usage, findUsages.targets, findUsages.allFilters))
        }
      }
    }
}
