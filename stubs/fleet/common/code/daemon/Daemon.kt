// Stand-in for the editor's platform: the code daemons and the settings that editors share with them.
package fleet.common.code.daemon

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.common.document.DocumentEntity
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.UID

interface DaemonService : Entity {
  suspend fun updateDaemonSettings(documentUid: UID, settings: DaemonApi.DaemonSettings, visibleRanges: List<IntRange>)
}

class SharedDaemonSettings : BaseEntity() {
  lateinit var document: DocumentEntity
  var enableUsages = false
  var enableSub = false
  var enableRun = false
  var enableSuper = false
  var enableHints = false
}

// a daemon that keeps the last settings and ranges it got for each document
class RecordingDaemonService : BaseEntity(), DaemonService {
  val received = HashMap<UID, Pair<DaemonApi.DaemonSettings, List<IntRange>>>()

  override suspend fun updateDaemonSettings(documentUid: UID, settings: DaemonApi.DaemonSettings, visibleRanges: List<IntRange>) {
    received[documentUid] = settings to visibleRanges
  }
}
