/*
 * Loads the anime for a list of ids into a local result list, passes it to the view, and sends the
 * user's edits from that view back to the server. Status and score edits update both the list
 * entry at a position and the shared App.allAnime cache. The matching App.userProfileRepo call
 * then runs on an io thread with a 2-second timeout. Favorite edits change only the cache. A
 * successful status change also copies the status onto the anime's season if that season has none
 * yet. Errors from these calls are ignored, so the local values stay changed. showResult must run
 * before any method that takes a position.
 */
package lili.anime.kokkuri.presentation.screen.result

import android.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Anime
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.utils.Constants

class ResultPresenter : BasePresenter<ResultView>() {

    /**
     * Filled only by showResult; the positions passed to the other methods index into it, so each
     * must be below its size.
     */
    private  var animeList = ArrayList<Anime>()


  fun showResult(animeIdList: ArrayList<Int>, clickListener: WordClickListener)
    {
        animeList.clear()
        for (id in animeIdList) {
            val anime = App.databaseAccess.getAnime(id)
            anime?.tags = App.databaseAccess.getStringAnimeTags(id,clickListener)
            anime?.seasons = App.databaseAccess.getAllSeasonsTypeList(id)
            // stop loading once 51 results are collected
            if(animeList.size>=51) break
            // Ids whose lookup returns null are dropped, so the list can be shorter than the id
            // list.
            anime?.let { it -> animeList.add(it) }
        }
        mView.showResult(animeList)
    }
    fun goToMenu()
    {
        // Clears the shared year and age selections before the view leaves the screen.
        App.yearAnime.clear()
        App.ageAnime.clear()
        mView.goToMenu()
    }

    fun setAnimeFavorite(animeId:Int, favorite: Boolean)
    {
        // Only the cached entry changes here; animeList keeps its old favorite value.
        App.allAnime[animeId]?.anime?.favorite = favorite
        this.connect(
            App.userProfileRepo
                .setAnimeFavorite(animeId, favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError {  }
                .subscribe({
                },{})
        )
    }

    fun getAnimeImage(animeNum:Int):String=animeList[animeNum].image

    fun changeStatus(animeId:Int, status:Int, position: Int)
    {
        animeList[position].status = status
        App.allAnime[animeId]?.anime?.status = status
        this.connect(
            App.userProfileRepo
                .setAnimeStatus(animeId, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError {  }
                .subscribe({
                    // Runs only after the server accepts the status, and on the main thread.
                    changeSeasonStatus(animeId, status)
                },{})
        )

    }
    private fun changeSeasonStatus(animeId: Int, status: Int)
    {
        val id = App.databaseAccess.getSeasonIdByAnime(animeId)
        val season =App.allSeasons[id]
        // Only a season still at STATUS_NOT_SELECTED takes the anime's status. A season the user
        // already set is left alone, and a missing season fails the comparison, so nothing
        // happens.
        if (season?.userStatus==Constants.STATUS_NOT_SELECTED) {
            season.userStatus = status
            this.connect(
                App.userProfileRepo
                    .setSeasonStatus(id, status)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .timeout(2, TimeUnit.SECONDS)
                    .subscribe({
                    }, {})
            )
        }
    }

    // Resolves the clicked word to an author or producer id, otherwise shows it as a tag
    fun setWord(word:String, position:Int)
    {
        // Commas are removed and the ends trimmed, so " Name, " becomes "Name" before it is
        // compared with the trimmed author and producer names.
        var trimmedWord = word.replace(",","").trim { it <= ' ' }
        var resultId = 0
        for (i in 0 until (animeList[position].authors.size)){
            if ( animeList[position].authors[i].trim { it <= ' ' } == trimmedWord)
            {
                resultId = animeList[position].authorsId[i]
                break
            }
        }
        // Producers are checked after authors, so a name found in both lists gives the producer
        // id.
        for (i in 0 until (animeList[position].producers.size)){
            if ( animeList[position].producers[i].trim { it <= ' ' } == trimmedWord)
            {
                resultId = animeList[position].producersId[i]
                break
            }
        }
        // Zero means no match, and a matched id of 0 or less also falls through to the tag lookup.
        if (resultId > 0) mView.showAuthor(resultId)
        else mView.showTag(App.databaseAccess.getTagId(trimmedWord))


    }

    fun changeScore(animeId:Int, score:Int, position: Int)
    {
        animeList[position].score = score
        App.allAnime[animeId]?.anime?.score = score
        this.connect(
            App.userProfileRepo
                .setAnimeScore(animeId, score)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .timeout(2, TimeUnit.SECONDS)
                .doOnError {  }
                .subscribe({
                },{})
        )

    }

    fun sendReply(reply: SendReplyRequest)
    {
        // The token is sent as a Bearer value, and unlike the profile calls this request has no
        // timeout.
        connect(App.restApi.sendReply(reply, "Bearer "+ App.token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.e("-=====>>>", " "+it.message)
                // A failure shows a single message, while completion shows a titled message with
                // an ok button.
                mView.showMessage(R.string.auth_message_sent_error) }
            .doOnComplete {mView.showMessage(R.string.auth_message_sent,R.string.auth_message_sent_will_check,R.string.ok_button) }
            .subscribe({}, {}))
    }
}
