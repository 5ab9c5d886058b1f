/*
 * Checks how the catalog is loaded, parsed, cached and queried. load() reads JSON through
 * loadCatalogJson, parses it and installs the result in CatalogRuntime, so every runtime query
 * afterwards reflects it. loadCatalogJson has three sources, depending on what is available: a
 * started CatalogStandIn, the catalogJsonCache entry, or the legacy seasonsJsonCache and
 * episodesJsonCache entries. The other tests cover parse rules, the one-time remapping of legacy
 * season 30 progress to SPECIALS_SEASON_KEY, and next and random episode choice.
 */
package com.dallara.spplayer

import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import com.dallara.spplayer.stubs.CatalogStandIn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * prefs is reassigned in setUp before every test and shared with load().
     */
    private lateinit var prefs: SharedPreferences

    @Before
    fun setUp() {
        prefs = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("sp_player_prefs", Context.MODE_PRIVATE)
    }

    /**
     * The parsed snapshot is installed in CatalogRuntime before it is returned, so the runtime and
     * the returned value always agree.
     */
    private fun load(): CatalogSnapshot = parseCatalog(loadCatalogJson(prefs)).also { CatalogRuntime.replace(it) }

    @Test
    fun catalogFromTheServiceIsParsedCachedAndServedByTheRuntime() {
        // The catalog is fetched while the CatalogStandIn runs, and use closes it right after.
        val snapshot = CatalogStandIn().start().use { load() }

        // the disabled collection and the disabled episode are dropped; specials get key 0
        assertEquals(listOf(1, 2, SPECIALS_SEASON_KEY), CatalogRuntime.seasonKeys())
        // Specials are counted under key 0, the value SPECIALS_SEASON_KEY takes here.
        assertEquals(mapOf(1 to 3, 2 to 3, 0 to 2), snapshot.episodeCounts)
        assertEquals("Выборы", snapshot.titles[2]?.get(2))
        assertTrue(CatalogRuntime.isSpecials(0))
        assertEquals("3 серий", CatalogRuntime.seasonSubtitle(1))
        assertEquals("https://catalog.example/static/covers/seasons/sv.jpg", CatalogRuntime.seasonCoverUrl(0))
        assertEquals("https://catalog.example/static/covers/episodes/2-3.jpg", CatalogRuntime.episodeCoverUrl(2, 3))
        // Episode 3 is season 1's last, so the next one is season 2's first.
        assertEquals(2 to 1, CatalogRuntime.nextEpisode(1, 3))
        assertNotNull(prefs.getString("catalogJsonCache", null))

        // the service is down: the cached body is used
        CatalogRuntime.replace(CatalogSnapshot(emptyList()))
        load()
        assertEquals(listOf(1, 2, 0), CatalogRuntime.seasonKeys())
    }

    @Test
    fun serviceDownWithoutCacheRebuildsTheLegacyCacheOrFallsBackToEmpty() {
        // With no CatalogStandIn and no cache of either kind, the load yields an empty catalog
        // rather than failing.
        assertTrue(load().collections.isEmpty())

        // Legacy season entries map season keys to numbers. A legacy episode title is either a
        // plain string or an object with a title and a description.
        prefs.edit()
            .putString("seasonsJsonCache", """{"30":1,"2":2}""")
            .putString("episodesJsonCache", """{"2":{"1":"Старт","2":{"title":"Финал","description":"конец"}},"30":{"1":""}}""")
            .commit()
        val rebuilt = load()
        // Legacy season 30 becomes SPECIALS_SEASON_KEY and is ordered after season 2.
        assertEquals(listOf(2, SPECIALS_SEASON_KEY), CatalogRuntime.seasonKeys())
        assertEquals("Финал", rebuilt.titles[2]?.get(2))
        assertEquals("конец", rebuilt.descriptions[2]?.get(2))
        // An empty legacy title falls back to the default episode title.
        assertEquals("Серия 1", rebuilt.titles[0]?.get(1))
        assertEquals("https://catalog.example/static/covers/episodes/sv-1.jpg", CatalogRuntime.episodeCoverUrl(0, 1))
        // the rebuilt body is cached
        assertNotNull(prefs.getString("catalogJsonCache", null))

        // a non-numeric legacy season key fails the whole rebuild
        prefs.edit().clear().putString("seasonsJsonCache", """{"x":1}""").commit()
        assertTrue(load().collections.isEmpty())
    }

    @Test
    fun parseRulesForKeysNumbersAndDefaults() {
        val snapshot = parseCatalog(
            """{"collections":[
                {"id":"Movies","type":"movies","episodes":[{"number":0},{"number":-1},{"number":2},{"number":1,"title":"Один"}]},
                {"id":"5","type":"season","number":null,"episodes":[]}
            ]}"""
        )
        // A collection whose id is not numeric gets a negative key, and its id is stored in lower
        // case.
        val movies = snapshot.collections[0]
        assertTrue(movies.key < 0)
        assertEquals("movies", movies.id)
        // Episode numbers 0 and -1 are dropped, and the rest are sorted ascending.
        assertEquals(listOf(1, 2), movies.episodes.map { it.number })
        // An episode without a title gets the default title with its number.
        assertEquals("Серия 2", movies.episodes[1].title)
        assertEquals("СВ", movies.shortTitle)
        // a null number on a season falls through to the id-derived key
        assertTrue(snapshot.collections[1].key < 0)
        assertNull(snapshot.collections[1].number)
    }

    @Test
    fun legacySpecialsProgressIsMigratedOnce() {
        // These are legacy keys that hold season 30, plus history entries in that season and in
        // another one.
        prefs.edit()
            .putInt("season", 30)
            .putInt("lastSeason", 30)
            .putString("recentEpisodes", """[{"season":30,"episode":2},{"season":4,"episode":1}]""")
            .commit()
        migrateLegacySpecialsProgress(prefs)
        assertEquals(SPECIALS_SEASON_KEY, prefs.getInt("season", -1))
        assertEquals(SPECIALS_SEASON_KEY, prefs.getInt("lastSeason", -1))
        val recent = JSONArray(prefs.getString("recentEpisodes", null))
        // Only the season 30 history entry changes, to 0; season 4 stays.
        assertEquals(listOf(0, 4), (0 until recent.length()).map { recent.getJSONObject(it).getInt("season") })
        // This flag marks the migration as done, which is what makes later runs skip it.
        assertTrue(prefs.getBoolean("specialsSvMigrationV1", false))

        // a second run changes nothing, even with season 30 stored again
        prefs.edit().putInt("season", 30).commit()
        migrateLegacySpecialsProgress(prefs)
        assertEquals(30, prefs.getInt("season", -1))

        // malformed recent episodes do not block the season remap
        prefs.edit().clear().putInt("lastSeason", 30).putString("recentEpisodes", "[oops").commit()
        migrateLegacySpecialsProgress(prefs)
        assertEquals(SPECIALS_SEASON_KEY, prefs.getInt("lastSeason", -1))
        assertFalse(prefs.getString("recentEpisodes", null) != "[oops")
    }

    @Test
    fun nextEpisodeCrossesSeasonsAndStopsAtTheEndWhileRandomStaysInTheCatalog() {
        CatalogRuntime.replace(
            parseCatalog(
                """{"collections":[
                    {"id":"1","type":"season","number":1,"episodes":[{"number":1},{"number":3}]},
                    {"id":"sv","type":"specials","episodes":[{"number":2}]}
                ]}"""
            )
        )
        // Episode 2 is missing from season 1, so the next episode after 1 is 3.
        assertEquals(1 to 3, CatalogRuntime.nextEpisode(1, 1))
        assertEquals(SPECIALS_SEASON_KEY to 2, CatalogRuntime.nextEpisode(1, 3))
        // the very last episode has no next one: the same pair comes back
        assertEquals(SPECIALS_SEASON_KEY to 2, CatalogRuntime.nextEpisode(SPECIALS_SEASON_KEY, 2))
        repeat(20) { assertTrue(CatalogRuntime.randomEpisode() in setOf(1 to 1, 1 to 3, 0 to 2)) }
        CatalogRuntime.replace(CatalogSnapshot(emptyList()))
        // An empty catalog still yields a pair: season 1, episode 1.
        assertEquals(1 to 1, CatalogRuntime.randomEpisode())
    }
}
