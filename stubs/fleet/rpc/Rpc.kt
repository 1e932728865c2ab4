// Stand-in for the editor's platform: the descriptor that an RPC API is registered and found by.
package fleet.rpc

interface RemoteApiDescriptor<T : Any>
