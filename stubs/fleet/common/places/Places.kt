// Stand-in for the editor's platform: place collections (search results), filled in the background.
package fleet.common.places

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

enum class PlacesFindScope { Everything, AllProject, ProjectFiles }

data class SearchScopeChangedEvent(val newScope: PlacesFindScope, val placeCollection: UID)

data class PlacesAndIndexingStatus<T>(val data: Flow<T>, val hasIndexingService: Deferred<Boolean>)

class PlaceCollectionEntity : BaseEntity() {
  var subject = ""
  var places = listOf<PlaceEntity>()
  var targets = listOf<UsagesTargetPresentation>()
  var hasIndexingService = false
  var finishedRuns = 0
}

data class PlaceEntity(
  val location: SourcePosition,
  val description: String? = null,
  val icon: String? = null,
  val startOffset: Int? = null,
  val caretOffset: Int? = null,
  val linePreview: String? = null,
  val usagesTargetPresentations: List<UsagesTargetPresentation> = emptyList(),
  val access: String? = null,
  val filters: Set<PlacesFilterEntity?>? = null,
)

class PlacesFilterEntity : BaseEntity() {
  var name = ""
  var active = false
  lateinit var sessionUID: UID
}

class DefaultFilterStateEntity : BaseEntity() {
  var name = ""
  var active = false
}

fun ChangeScope.createPlace(
  location: SourcePosition,
  startOffset: Int,
  caretOffset: Int,
  linePreview: String,
  usagesTargetPresentations: List<UsagesTargetPresentation>,
  access: String?,
  filters: Set<PlacesFilterEntity?>?,
): PlaceEntity = PlaceEntity(location, null, null, startOffset, caretOffset, linePreview, usagesTargetPresentations, access, filters)

fun ChangeScope.createPlace(location: SourcePosition, description: String, icon: String?, actions: List<Any>): PlaceEntity =
  PlaceEntity(location, description, icon)

// puts the targets and the places of one run into the collection, and whether a service was still indexing
private suspend fun <T> fill(
  collection: PlaceCollectionEntity,
  data: Flow<T>,
  targets: Flow<UsagesTargetPresentation>,
  hasIndexingService: Deferred<Boolean>?,
  function: ChangeScope.(T) -> PlaceEntity?,
) {
  data.collect { item -> change { function(item)?.let { collection.places += it } } }
  targets.collect { target -> change { collection.targets += target } }
  val indexing = hasIndexingService?.await() ?: false
  change { collection.hasIndexingService = indexing }
}

suspend fun <T> collectPlaces(
  subject: String,
  data: Flow<T>,
  user: UserEntity,
  targets: Flow<UsagesTargetPresentation> = emptyFlow(),
  hasIndexingService: Deferred<Boolean>? = null,
  whenEmpty: (suspend CoroutineScope.(PlaceCollectionEntity) -> Unit)? = null,
  function: ChangeScope.(T) -> PlaceEntity?,
): PlaceCollectionEntity {
  val collection = change { new(PlaceCollectionEntity::class) { this.subject = subject } }
  DbContext.threadBound.scope.launch {
    fill(collection, data, targets, hasIndexingService, function)
    if (collection.places.isEmpty() && whenEmpty != null) whenEmpty(collection)
    else change { collection.finishedRuns++ }
  }
  return collection
}

suspend fun <T> collectPlacesWithSearchScope(
  subject: String,
  factory: (PlacesFindScope) -> PlacesAndIndexingStatus<T>,
  scope: PlacesFindScope,
  scopeChanges: Flow<SearchScopeChangedEvent>,
  user: UserEntity,
  coroutineScope: CoroutineScope,
  function: ChangeScope.(T) -> PlaceEntity?,
): PlaceCollectionEntity {
  val collection = change { new(PlaceCollectionEntity::class) { this.subject = subject } }
  collectPlacesWithSearchScope(collection, factory, scope, scopeChanges, coroutineScope, function)
  return collection
}

// runs the search for the scope, and again from a clear collection for each new scope of this collection
fun <T> collectPlacesWithSearchScope(
  collection: PlaceCollectionEntity,
  factory: (PlacesFindScope) -> PlacesAndIndexingStatus<T>,
  scope: PlacesFindScope,
  scopeChanges: Flow<SearchScopeChangedEvent>,
  coroutineScope: CoroutineScope,
  function: ChangeScope.(T) -> PlaceEntity?,
) {
  fun search(scope: PlacesFindScope) = coroutineScope.launch {
    val (data, hasIndexingService) = factory(scope)
    fill(collection, data, emptyFlow(), hasIndexingService, function)
    change { collection.finishedRuns++ }
  }
  var running = search(scope)
  coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
    scopeChanges.collect { event ->
      if (event.placeCollection == collection.uid) {
        running.cancelAndJoin()
        change { collection.places = emptyList() }
        running = search(event.newScope)
      }
    }
  }
}
