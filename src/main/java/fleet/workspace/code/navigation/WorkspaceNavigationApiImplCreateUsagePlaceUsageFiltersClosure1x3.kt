package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.lookupOne

import fleet.common.places.DefaultFilterStateEntity
import fleet.common.places.PlacesFilterEntity
import fleet.util.UID

/**
 * Initializes a new usage filter with its name, an active flag copied from the matching default,
 * and this search session.
 */
internal class WorkspaceNavigationApiImplCreateUsagePlaceUsageFiltersClosure1x3(private val name: String, private val sessionUID: UID) : (PlacesFilterEntity) -> Unit {
  override fun invoke(filter: PlacesFilterEntity) {
    filter.name = name
    // a new filter starts with the active state of the default filter of the same name, if any
    filter.active = lookupOne(DefaultFilterStateEntity::name, name)?.active ?: false
    filter.sessionUID = sessionUID
  }
}
