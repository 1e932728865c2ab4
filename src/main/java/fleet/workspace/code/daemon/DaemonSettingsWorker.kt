package fleet.workspace.code.daemon

import com.jetbrains.rhizomedb.lookup

import fleet.common.code.daemon.DaemonService
import fleet.common.code.daemon.SharedDaemonSettings
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorVisibleTextRange
import fleet.common.document.location
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.product
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.client.durable

data class DaemonSettingsWithRanges(
  val daemonSettings: DaemonApi.DaemonSettings,
  val visibleRanges: List<IntRange>,
  val document: DocumentEntity,
)

/**
 * For every document that has a location, combines the flags of all its [SharedDaemonSettings]
 * (a flag is on if any of them enables it) with the visible text ranges of its editors,
 * and sends the result to every [DaemonService].
 */
fun ContributionScope.workspaceSettingsWorker() {
  worker("update daemon settings") {
    val daemonSettingsQuery =
      each(DocumentEntity)
        .mapNotNull { document ->
          val location = document.location
          if (location != null) {
            val coopSettings = lookup(SharedDaemonSettings::document, document)
            // With no SharedDaemonSettings for the document, every flag is false, since any on an
            // empty list is false.
            val settings = DaemonApi.DaemonSettings(
              coopSettings.any { it.enableUsages },
              coopSettings.any { it.enableSub },
              coopSettings.any { it.enableRun },
              coopSettings.any { it.enableSuper },
              coopSettings.any { it.enableHints },
            )

            // A document no editor shows gets an empty range list but is still sent.
            val ranges = lookup(EditorVisibleTextRange::document, document)
              .map { it.visibleTextRange }
            DaemonSettingsWithRanges(settings, ranges, document)
          }
          else {
            // Documents without a location are left out entirely, so no service hears of them.
            null
          }
        }
    // Every located document is paired with every DaemonService, so each service gets its own
    // update call per document.
    daemonSettingsQuery.product(each<DaemonService>()).launchOnEach { (settings, daemonService) ->
      durable {
        daemonService.updateDaemonSettings(settings.document.uid, settings.daemonSettings, settings.visibleRanges)
      }
    }
  }
}
