/*
 * Predicate over an optional places filter, true exactly when the filter is non-null.
 */
package fleet.workspace.code.navigation

import fleet.common.places.PlacesFilterEntity

internal object WorkspaceNavigationApiImplCreateUsagePlaceUsageFiltersClosure2 : (PlacesFilterEntity?) -> Boolean {
  override fun invoke(filter: PlacesFilterEntity?): Boolean = filter != null
}
