/*
 * Turns one find-usages result triple into a usage place within a change scope. It unpacks the
 * usage, its targets and the filter map, and passes them with the stored session UID to the
 * owner's createUsagePlace.
 */
package fleet.workspace.code.navigation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.places.PlaceEntity
import fleet.protocol.code.navigation.Usage
import fleet.util.UID

internal class WorkspaceNavigationApiImplFindUsagesClosure2(private val owner: WorkspaceNavigationApiImpl,
                                                            private val sessionUID: UID) : (ChangeScope, Triple<Usage, List<UsagesTargetPresentation>, Map<Int, String>>) -> PlaceEntity? {
  override fun invoke(changeScope: ChangeScope, triple: Triple<Usage, List<UsagesTargetPresentation>, Map<Int, String>>): PlaceEntity? {
    val (usage, targets, allFilters) = triple
    // with(owner) brings the owner's member extension createUsagePlace into scope; a null result
    // is returned unchanged.
    return with(owner) { changeScope.createUsagePlace(sessionUID, usage, targets, allFilters) }
  }
}
