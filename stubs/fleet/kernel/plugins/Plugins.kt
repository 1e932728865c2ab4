// Stand-in for the editor's platform: the scope that a plugin contributes from, and the host's start of the store.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import fleet.common.topology.ApiRegistration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

annotation class ContributionPoint

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

class ContributionScope(val contributorScope: PluginScope) : ChangeScope() {
  val workspaceApis = ApiRegistration()
}

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  contributorScope.launch(block = body)
}

// the host's part: a fresh store on its scope, and the scope its plugin contributes from
fun CoroutineScope.startWorkspace(): ContributionScope {
  DbContext.threadBound = DbContext(this)
  return ContributionScope(PluginScope(this))
}
