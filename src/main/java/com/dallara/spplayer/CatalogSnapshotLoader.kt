/*
 * Loads the catalog snapshot as a suspend function, returning an empty snapshot whenever loading
 * fails.
 */
package com.dallara.spplayer

import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope

internal class CatalogSnapshotLoader(
    private val prefs: SharedPreferences?
) : suspend (CoroutineScope) -> CatalogSnapshot {
    override suspend fun invoke(scope: CoroutineScope): CatalogSnapshot {
        // A null prefs throws inside runCatching, so it also yields the empty snapshot.
        return runCatching { parseCatalog(loadCatalogJson(prefs!!)) }
            .getOrElse { CatalogSnapshot(emptyList()) }
    }
}
