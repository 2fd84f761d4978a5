/*
 * Filters App.yearAnime into App.ageAnime by base and status, picks random entries from the
 * result, and clears both maps on the way back to the menu. The activity's screens share ageAnime
 * as state that each start call rebuilds.
 */
package lili.anime.kokkuri.presentation.screen.types

import java.util.Random

import lili.anime.kokkuri.data.AnimeTags
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter

class TypesPresenter: BasePresenter<TypesView>() {

    private var animeTags = ArrayList<AnimeTags>()
    private val random = Random()


    fun start(bases: ArrayList<Int>, statuses: ArrayList<Int>) {

        // Clearing first keeps matches from an earlier start out; entries are keyed by anime.id,
        // so a repeated id overwrites.
        App.ageAnime.clear()

        for (animeTags in App.yearAnime.values) {
            val anime = animeTags.anime
            if (anime != null && anime.inBasesRange(bases) && anime.inStatusesRange(statuses)) {
                App.ageAnime[anime.id] = animeTags
            }
        }


        // start handles the empty result, so showRandom is only reached with entries.
        if (App.ageAnime.isEmpty()) {
            mView.showNothing()
        }
    }


    fun showRandom() {
        animeTags.clear()
        for (at in App.ageAnime.values) {
            animeTags.add(at.clone())
        }
        // The index is uniform in 0 until size; for example, 3 entries give 0, 1 or 2.
        val index = random.nextInt(animeTags.size)
        mView.showRandomAnime(animeTags[index].animeId)
    }


    fun goToMenu() {
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }
}
