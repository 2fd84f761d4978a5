/*
 * Builds the base and status choices for anime that pass the current settings, and keeps their
 * checked state. start refills the shared App.yearAnime map, loads the matching bases from the
 * database, names statuses from a string array, restores earlier choices and pushes the lists to
 * AgeView. The view's toggles update userBases and userStatuses through changeBases and
 * changeStatuses, and goNext reads back the checked ids. The view must be set before start, goNext
 * or goToMenu is called.
 */
package lili.anime.kokkuri.presentation.screen.age

import android.content.Context

import java.util.ArrayList
import java.util.Collections

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.AnimeSettings
import lili.anime.kokkuri.data.Base
import lili.anime.kokkuri.data.Status
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.utils.Constants

class AgePresenter : BasePresenter<AgeView>() {

    private var userBases: List<Base> = ArrayList()
    private var userStatuses: ArrayList<Status> = ArrayList()

    /**
     * Sorts the given list in place with Base.BaseSorting and returns that same list.
     */
    private fun sortBase(list: List<Base>): List<Base> {
        Collections.sort(list, Base.BaseSorting())
        return list
    }

    private fun sortStatuses(list: List<Status>): List<Status> {
        Collections.sort(list, Status.StatusSorting())
        return list
    }

    /**
     * Clears both shared anime maps before leaving for the menu.
     */
    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    /**
     * Rebuilds App.yearAnime from scratch, empties App.ageAnime and collects distinct base and
     * status ids of anime in range, in first-seen order.
     */
    fun start(context: Context, animeSettings: AnimeSettings) {
        val listBases = ArrayList<Int>()
        val listStatuses = ArrayList<Int>()
        App.yearAnime.clear()
        App.ageAnime.clear()
        for (animeTags in App.allAnime.values) {
            val anime = animeTags.anime
            // The safe call skips entries that have no anime; only entries for which inYRSARange
            // returns true are kept.
            if (anime?.inYRSARange(animeSettings) == true) {
                App.yearAnime[anime.id] = animeTags
                if (listBases.contains(anime.baseId).not()) {
                    listBases.add(anime.baseId)
                }
                if (!listStatuses.contains(anime.status))
                    listStatuses.add(anime.status)
                // favourites are offered as status 6
                if (anime.favorite) {
                    if (listStatuses.contains(6).not()) {
                        listStatuses.add(6)
                    }
                }
            }
        }
        userBases = App.databaseAccess.getAllBases(listBases)
        userStatuses = ArrayList()
        for (statusId in listStatuses) {
            // Each status id is used as an index into R.array.statuses, so ids must fall within
            // that array; only the id equal to Constants.STATUS_NOT_SELECTED starts checked.
            userStatuses.add(Status(statusId,
                    context.resources.getStringArray(R.array.statuses)[statusId],
                    statusId == Constants.STATUS_NOT_SELECTED))
        }

        // With no earlier base choices, bases keep the database order and whatever isChecked
        // values getAllBases returned.
        if (animeSettings.bases.isEmpty().not()) {
            sortBase(userBases)
            for (base in userBases) {
                base.isChecked = false
                for (i in animeSettings.bases) {
                    if (i == base.id) {
                        base.isChecked = true
                        break
                    }
                }
            }
        }

        sortStatuses(userStatuses)
        // Earlier status choices override the defaults: with animeSettings.statuses = [2] and
        // status ids [0, 2, 6], only 2 ends up checked.
        if (animeSettings.statuses.isEmpty().not() && userStatuses.isEmpty().not()) {
            for (s in userStatuses) {
                s.isChecked = false
                for (i in animeSettings.statuses) {
                    if (i == s.id) {
                        s.isChecked = true
                        break
                    }
                }
            }
        }
        // When nothing falls in range, the view gets empty lists and writes them into the
        // settings.
        if (App.yearAnime.isEmpty().not())
            mView.showAges(userBases, userStatuses)
        else mView.showNothing(ArrayList(), ArrayList())
    }

    fun changeBases(id: Int, isChecked: Boolean) {
        // Every entry with a matching id is updated; an unknown id changes nothing.
        for (base in userBases) {
            if (base.id == id) {
                base.isChecked = isChecked
            }
        }
    }

    fun changeStatuses(id: Int, isChecked: Boolean) {
        for (status in userStatuses) {
            if (status.id == id) {
                status.isChecked = isChecked
            }
        }
    }

    /**
     * Collects the checked ids in list order; empty selections are left for the view to reject.
     */
    fun goNext() {
        val bases = ArrayList<Int>()
        for (base in userBases) {
            if (base.isChecked) {
                bases.add(base.id)
            }
        }
        val statuses = ArrayList<Int>()
        for (status in userStatuses) {
            if (status.isChecked) {
                statuses.add(status.id)
            }
        }
        mView.goNext(bases, statuses)
    }
}
