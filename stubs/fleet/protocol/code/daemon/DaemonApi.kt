// Stand-in for the editor's platform: the settings that the code daemons run with.
package fleet.protocol.code.daemon

interface DaemonApi {
  data class DaemonSettings(
    val enableUsages: Boolean,
    val enableSub: Boolean,
    val enableRun: Boolean,
    val enableSuper: Boolean,
    val enableHints: Boolean,
  )
}
