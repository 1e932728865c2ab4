// Stand-in for the editor's platform: RPC client failures and calls that outlive them.
package fleet.rpc.client

import fleet.rpc.core.retry

open class RpcClientException(message: String) : Exception(message)

class RpcServiceNotReady(message: String) : RpcClientException(message)

suspend fun <T> durable(body: suspend () -> T): T = retry(body)
