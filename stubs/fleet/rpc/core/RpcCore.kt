// Stand-in for the editor's platform: retrying an RPC call.
package fleet.rpc.core

import fleet.rpc.client.RpcClientException
import fleet.rpc.client.RpcServiceNotReady

// runs the block again, a few times, when it fails with an RPC error other than a service that is not ready
suspend fun <T> retry(body: suspend () -> T): T {
  repeat(2) {
    try {
      return body()
    }
    catch (e: RpcServiceNotReady) {
      throw e
    }
    catch (_: RpcClientException) {
    }
  }
  return body()
}
