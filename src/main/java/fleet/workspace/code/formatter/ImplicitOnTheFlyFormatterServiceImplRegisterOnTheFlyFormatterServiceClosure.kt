/*
 * Function object handed to workspaceServices that registers a new
 * ImplicitOnTheFlyFormatterServiceImpl against the on-the-fly formatter remote API descriptor.
 */
package fleet.workspace.code.formatter

import fleet.common.topology.ApiRegistration
import fleet.common.topology.register
import fleet.protocol.code.formatter.ImplicitOnTheFlyFormatterApi
import fleet.protocol.code.formatter.ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl
import kotlinx.coroutines.CoroutineScope

internal object ImplicitOnTheFlyFormatterServiceImplRegisterOnTheFlyFormatterServiceClosure : ((ApiRegistration, CoroutineScope) -> Unit) {
  override fun invoke(registration: ApiRegistration, scope: CoroutineScope) {
    // A null descriptor makes error throw, so registration fails with a message asking for the RPC
    // plugin.
    registration.register(
      ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl
      ?: error("Couldn't get remoteApiDescriptor for ${ImplicitOnTheFlyFormatterApi::class}, enable RPC plugin"),
      ImplicitOnTheFlyFormatterServiceImpl())
  }
}
