// Stand-in for the editor's platform: the RPC API of on-the-fly formatting.
package fleet.protocol.code.formatter

import fleet.api.FileDescriptor
import fleet.rpc.RemoteApiDescriptor

interface ImplicitOnTheFlyFormatterApi {
  suspend fun formatDocument(fileDescriptor: FileDescriptor)
}

object ImplicitOnTheFlyFormatterApiRemoteApiDescriptorImpl : RemoteApiDescriptor<ImplicitOnTheFlyFormatterApi>
