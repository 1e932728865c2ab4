// Stand-in for the editor's platform: the workspace's own services.
package fleet.workspace.topology

import fleet.common.topology.ApiRegistration
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.CoroutineScope

fun ContributionScope.workspaceServices(name: String, body: ApiRegistration.(CoroutineScope) -> Unit) {
  workspaceApis.body(contributorScope)
}
