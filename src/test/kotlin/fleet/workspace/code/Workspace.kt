/*
 * Helpers for the workspace tests: run a test body against a freshly started workspace, create
 * documents inside a change, turn a word of a document into a source position, and wait up to five
 * seconds for a condition or for a place collection to finish a number of runs.
 */
package fleet.workspace.code

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DbContext
import fleet.api.FileDescriptor
import fleet.api.SourcePosition
import fleet.common.document.DocumentEntity
import fleet.common.places.PlaceCollectionEntity
import fleet.kernel.DurableRef
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.startWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

fun workspaceTest(body: suspend CoroutineScope.(ContributionScope) -> Unit) = runBlocking {
  body(startWorkspace())
  // Cancels whatever the body left running in this scope; runBlocking waits for its children, so
  // without this the test would not return.
  coroutineContext.cancelChildren()
}

fun ChangeScope.document(path: String?, text: String) = new(DocumentEntity::class) {
  this.path = path
  this.text = text
}

/**
 * The offset is the first occurrence of word, or -1 when the text lacks it, so words that occur
 * more than once need enough context to pick the intended one.
 */
fun DocumentEntity.at(word: String) = SourcePosition(FileDescriptor.Document(uid), text.indexOf(word))

/**
 * Polls every millisecond and throws a timeout cancellation after five seconds if the condition
 * never holds.
 */
suspend fun until(condition: () -> Boolean) = withTimeout(5000) { while (!condition()) delay(1) }

/**
 * Dereferences first, then re-checks finishedRuns each time the database's changes flow emits,
 * failing after five seconds; runs = 2 waits for a second completed run, as after a search scope
 * change.
 */
suspend fun DurableRef<PlaceCollectionEntity>.finished(runs: Int = 1): PlaceCollectionEntity =
  deref().also { collection -> withTimeout(5000) { DbContext.threadBound.changes.first { collection.finishedRuns >= runs } } }
