/*
 * Checks the workspace settings worker against two recording daemons. Two settings entries are
 * made for each of two documents, one with a path and one without, plus a visible range for the
 * located one. The test then expects every daemon to get only the located document's settings,
 * merged over its entries and paired with its visible ranges, and expects a later entry to reach
 * the daemons as well.
 */
package fleet.workspace.code.daemon

import fleet.common.code.daemon.RecordingDaemonService
import fleet.common.code.daemon.SharedDaemonSettings
import fleet.common.document.EditorVisibleTextRange
import fleet.kernel.change
import fleet.protocol.code.daemon.DaemonApi
import fleet.workspace.code.document
import fleet.workspace.code.until
import fleet.workspace.code.workspaceTest
import kotlin.test.Test
import kotlin.test.assertEquals

class DaemonSettingsWorkerTest {
  @Test
  fun everyDaemonGetsTheCombinedSettingsOfDocumentsWithALocation() = workspaceTest { plugin ->
    plugin.workspaceSettingsWorker()
    val daemons = change { List(2) { new(RecordingDaemonService::class) {} } }
    val (located, unlocated) = change { listOf(document("a.kt", ""), document(null, "")) }
    change {
      for (document in listOf(located, unlocated)) {
        new(SharedDaemonSettings::class) { this.document = document; enableUsages = true }
        new(SharedDaemonSettings::class) { this.document = document; enableHints = true }
      }
      new(EditorVisibleTextRange::class) { document = located; visibleTextRange = 3..9 }
    }
    // The test waits until both daemons have been called, since delivery may happen after the
    // change returns.
    until { daemons.all { it.received.isNotEmpty() } }
    // Usages comes from one entry and hints from the other, so both flags are expected on
    // together; the document without a path must not appear as a key.
    val expected = DaemonApi.DaemonSettings(true, false, false, false, true) to listOf(3..9)
    daemons.forEach { assertEquals(mapOf(located.uid to expected), it.received) }

    change { new(SharedDaemonSettings::class) { document = located; enableRun = true } }
    // A third entry turns on run; after waiting for it on every daemon, the merge must still keep
    // usages and hints from the earlier two entries.
    until { daemons.all { it.received[located.uid]!!.first.enableRun } }
    assertEquals(DaemonApi.DaemonSettings(true, false, true, false, true), daemons[1].received[located.uid]!!.first)
  }
}
