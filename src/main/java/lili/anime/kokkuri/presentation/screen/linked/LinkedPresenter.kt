/*
 * Builds two lists for one season from app-wide caches and database access: the anime in that
 * season, and the other seasons that share any of those anime. setSeasonId fills both, in that
 * order.
 */
package lili.anime.kokkuri.presentation.screen.linked

import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.Season
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class LinkedPresenter : BasePresenter<LinkedView>() {

    private var seasonId = 0
    val animeList = ArrayList<Anime>()
    val seasonsList = ArrayList<Season>()

    fun setSeasonId(seasonId: Int) {
        this.seasonId = seasonId
        setAnimeList()
        setSeasonsList()
    }

    private fun setAnimeList() {
        // Ids missing from App.allAnime are skipped.
        val list = App.databaseAccess.getSeasonAnimeIdList(seasonId)
        animeList.clear()
        list.forEach { i ->
            App.allAnime[i]?.anime?.let { anime ->
                animeList.add(anime)
            }
        }
    }

    private fun setSeasonsList() {

        val idList = ArrayList<Int>()

        seasonsList.clear()

        animeList.forEach { anime ->
            val list = App.databaseAccess.getAllSeasonsIdList(anime.id)
            // Example: for season 5, anime in seasons {5,7,9} and {7} give seasonsList 7, 9,
            // because idList keeps each id once.
            list.keys.forEach { i ->
                if (!idList.contains(i) && i != seasonId) {
                    idList.add(i)
                    App.allSeasons[i]?.let { season ->
                        seasonsList.add(season)
                    }
                }
            }

        }

    }

    fun goToMenu() {
        // Clears the shared year and age lists first.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }


}
