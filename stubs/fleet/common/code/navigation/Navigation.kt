// Stand-in for the editor's platform: the navigation services of the language backends, the workspace's
// navigation API, and a backend that works on the words of the open documents' text.
package fleet.common.code.navigation

import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.impl.BaseEntity
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.places.PlaceCollectionEntity
import fleet.common.places.PlacesFindScope
import fleet.common.topology.ServiceEntity
import fleet.common.user.UserEntity
import fleet.kernel.DurableRef
import fleet.kernel.byUidOrNull
import fleet.protocol.code.navigation.NavigationApi
import fleet.protocol.code.navigation.NavigationReference
import fleet.protocol.code.navigation.SymbolDefinition
import fleet.protocol.code.navigation.SymbolPresentation
import fleet.protocol.code.navigation.Usage
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.client.RpcServiceNotReady
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import java.util.BitSet

interface NavigationService : ServiceEntity<Any> {
  suspend fun findDefinition(position: SourcePosition): Flow<SymbolDefinition>
  suspend fun findTypeDefinition(position: SourcePosition): Flow<SymbolDefinition>
  suspend fun findUsages(position: SourcePosition, scope: NavigationApi.Scope): UsagesSearchResult
  suspend fun findReference(position: SourcePosition): NavigationReference?
}

interface TypeHierarchyService : ServiceEntity<Any> {
  suspend fun getSubSymbols(position: SourcePosition): SubSymbolsSearchResult
  suspend fun getSuperSymbols(position: SourcePosition): Flow<SymbolDefinition>
}

// a result that arrives in chunks
class Chunks<T>(private val chunks: List<T>) {
  fun toFlow(): Flow<T> = chunks.asFlow()
}

class UsageChunk(val usages: List<Usage>)

class DeclarationChunk(val targets: List<SymbolDefinition>)

class UsagesSearchResult(val targets: List<UsagesTargetPresentation>, val allFilters: Map<Int, String>, val usageChunks: Chunks<UsageChunk>)

class SubSymbolsSearchResult(val targets: List<UsagesTargetPresentation>, val declarationChunks: Chunks<DeclarationChunk>)

interface WorkspaceNavigationApi {
  suspend fun findDefinition(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity>
  suspend fun findTypeDefinition(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity>
  suspend fun findUsages(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity>
  suspend fun findHyperlinkReferences(sourcePosition: SourcePosition): List<NavigationReference>
  suspend fun updateSearchScope(newScope: PlacesFindScope, placeCollection: DurableRef<PlaceCollectionEntity>)
  suspend fun findSubSymbols(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity>
  suspend fun findSuperSymbols(sourcePosition: SourcePosition, ownerUserID: DurableRef<UserEntity>): DurableRef<PlaceCollectionEntity>
  suspend fun findPrecomputedSymbols(
    sourcePosition: SourcePosition,
    title: String,
    symbols: List<SymbolDefinition>,
    ownerUserID: DurableRef<UserEntity>,
  ): DurableRef<PlaceCollectionEntity>
}

object WorkspaceNavigationApiRemoteApiDescriptorImpl : RemoteApiDescriptor<WorkspaceNavigationApi>

// Stand-in for a language backend. A declaration is a word after class, interface, fun, val or var;
// the words after ':' in its header are its types (for a class, its supertypes).
class WordNavigationBackend : BaseEntity(), NavigationService, TypeHierarchyService {
  // an indexing backend answers every call with RpcServiceNotReady
  var indexing = false

  private class Declaration(val document: DocumentEntity, val kind: String, val name: String, val offset: Int, val header: String, val types: List<String>) {
    fun symbol() = SymbolDefinition(fleet.common.document.SourcePosition(document) { offset }, SymbolPresentation(header))
  }

  private val word = Regex("\\w+")
  private val declaration = Regex("\\b(class|interface|fun|val|var)\\s+(\\w+)([^{=\\n]*)")

  private fun documents() = byEntityType(DocumentEntity::class)

  private fun wordAt(position: SourcePosition): MatchResult? {
    if (indexing) throw RpcServiceNotReady("the backend is indexing")
    val document = when (val file = position.file) {
      is FileDescriptor.Document -> file.documentId.byUidOrNull<DocumentEntity>()
      is FileDescriptor.Address -> documents().firstOrNull { it.location == file.path }
    }
    return word.findAll(document?.text.orEmpty()).firstOrNull { position.offset in it.range.first..it.range.last + 1 }
  }

  private fun declarations() = documents().flatMap { document ->
    declaration.findAll(document.text).map {
      val (kind, name, rest) = it.destructured
      val types = word.findAll(rest.substringAfter(':', "")).map { type -> type.value }.toList()
      Declaration(document, kind, name, it.groups[2]!!.range.first, it.value.trim(), types)
    }.toList()
  }

  private fun definitions(name: String?) = declarations().filter { it.name == name }

  private fun typesOf(position: SourcePosition) =
    definitions(wordAt(position)?.value).flatMap { it.types }.flatMap { definitions(it) }.map { it.symbol() }

  override suspend fun findDefinition(position: SourcePosition) = definitions(wordAt(position)?.value).map { it.symbol() }.asFlow()

  override suspend fun findTypeDefinition(position: SourcePosition) = typesOf(position).asFlow()

  override suspend fun getSuperSymbols(position: SourcePosition) = typesOf(position).asFlow()

  override suspend fun getSubSymbols(position: SourcePosition): SubSymbolsSearchResult {
    val name = wordAt(position)?.value
    val subclasses = declarations().filter { (it.kind == "class" || it.kind == "interface") && name in it.types }
    return SubSymbolsSearchResult(listOfNotNull(name?.let(::UsagesTargetPresentation)),
                                  Chunks(listOf(DeclarationChunk(subclasses.map { it.symbol() }))))
  }

  override suspend fun findReference(position: SourcePosition): NavigationReference? =
    wordAt(position)?.let { NavigationReference(it.range, definitions(it.value).map { definition -> definition.symbol() }) }

  // the other occurrences of the word, one chunk a document in the scope; a usage on a comment line has filter 0
  override suspend fun findUsages(position: SourcePosition, scope: NavigationApi.Scope): UsagesSearchResult {
    val name = wordAt(position)?.value ?: return UsagesSearchResult(emptyList(), emptyMap(), Chunks(emptyList()))
    val declared = definitions(name).map { it.document to it.offset }
    val inScope = documents().filter {
      val location = it.location
      scope == NavigationApi.Scope.Everything ||
      location != null && (scope == NavigationApi.Scope.AllProject || !location.startsWith("lib/"))
    }
    val chunks = inScope.map { document ->
      val text = document.text
      UsageChunk(Regex("\\b$name\\b").findAll(text).filter { (document to it.range.first) !in declared }.map {
        val offset = it.range.first
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        val line = text.substring(lineStart).substringBefore('\n')
        Usage(fleet.common.document.SourcePosition(document) { offset }, lineStart, line.trim(),
              null, BitSet().apply { set(0, line.trimStart().startsWith("//")) })
      }.toList())
    }
    return UsagesSearchResult(listOf(UsagesTargetPresentation(name)), mapOf(0 to "comment"), Chunks(chunks))
  }
}
