/*
 * Keeps the user's anime and season marks (favorite, status, score, last episode) in the local
 * database and, when a Firebase user is signed in, mirrors each change to the REST API. Every
 * setter returns a cold Observable that first writes locally and then, if signed in, sends a model
 * with only the changed field filled. syncWithCloud uploads the whole local profile, then
 * downloads the cloud profile into the local database and stores the user name.
 */
package lili.anime.kokkuri.data.database

import com.google.firebase.auth.FirebaseAuth

import io.reactivex.Observable

import lili.anime.kokkuri.data.api.RestApi
import lili.anime.kokkuri.data.api.model.ProfileRequest
import lili.anime.kokkuri.data.api.model.SimpleResponse
import lili.anime.kokkuri.data.api.model.UserAnimeModel
import lili.anime.kokkuri.data.api.model.UserProfileResponse
import lili.anime.kokkuri.data.api.model.UserSeasonModel
import lili.anime.kokkuri.data.preferences.LocalData
import lili.anime.kokkuri.presentation.application.App

class UserProfileRepo {

    private val localDb = App.databaseAccess
    private val firebaseAuth = FirebaseAuth.getInstance()
    private val restApi = App.restApi
    /**
     * Holds the user name, which getCloudAnime overwrites on every sync.
     */
    private val localData = LocalData(App.instance)


    /**
     * The signed-in check runs at call time, not at subscription, so a sign-in or sign-out in
     * between is not seen. For favorite=true and animeId=42 the request is UserAnimeModel(uid,
     * "42", 1, null, null).
     */
    fun setAnimeFavorite(animeId: Int, favorite: Boolean): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null) {
            // flatMap starts the network call only after the local write succeeds; a local failure
            // ends the chain with onError and nothing is sent. The emitted response is then the
            // server's, not the local "ok".
            setAnimeFavoriteDB(animeId, favorite).flatMap { restApi.putAnime(UserAnimeModel(currentUser.uid, animeId.toString(), if (favorite) 1 else 0, null, null)) }
        } else {
            setAnimeFavoriteDB(animeId, favorite)
        }
    }

    private fun setAnimeFavoriteDB(animeId: Int, favorite: Boolean): Observable<SimpleResponse> {
        // fromCallable delays the database write until subscription, so nothing is stored if the
        // caller never subscribes.
        return Observable.fromCallable {
            localDb.setAnimeFavorite(animeId, favorite)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun setAnimeStatus(animeId: Int, status: Int): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null) {
            // Only status is filled; favorite and score go as null.
            setAnimeStatusDB(animeId, status).flatMap { restApi.putAnime(UserAnimeModel(currentUser.uid, animeId.toString(), null, status, null)) }
        } else {
            setAnimeStatusDB(animeId, status)
        }
    }

    private fun setAnimeStatusDB(animeId: Int, status: Int): Observable<SimpleResponse> {
        return Observable.fromCallable {
            localDb.setAnimeStatus(animeId, status)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun setAnimeScore(animeId: Int, score: Int): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null){
            // Only score is filled; favorite and status go as null.
            setAnimeScoreDB(animeId, score).flatMap { restApi.putAnime(UserAnimeModel(currentUser.uid, animeId.toString(), null, null, score)) }
        } else {
            setAnimeScoreDB(animeId, score)
        }
    }

    /**
     * Writes only locally; calling it directly never reaches the API.
     */
    fun setAnimeScoreDB(animeId: Int, score: Int): Observable<SimpleResponse> {
        return Observable.fromCallable {
            localDb.setAnimeScore(animeId, score)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun syncWithCloud(userId: String): Observable<Boolean> {
        // Local data is uploaded before the cloud copy is fetched. Any upload error stops the
        // chain, so nothing is downloaded. The emitted Boolean is whatever insertInLocalDB
        // returns.
        return uploadLocalDB(userId).flatMap { getCloudAnime(userId) }
    }

    private fun getCloudAnime(userId: String): Observable<Boolean> {
        val profileRequest = ProfileRequest()
        profileRequest.userId = userId
        return restApi.getProfile(profileRequest).map {
            // The user name is saved before the insert, so it stays changed even if the insert
            // throws.
            localData.userName = it.userName
            return@map localDb.insertInLocalDB(it)
        }
    }

    private fun uploadLocalDB(userId: String): Observable<SimpleResponse> {
        return Observable.fromCallable {
            return@fromCallable localDb.getUserProfileLocal()
        }.flatMap {
            // The local profile's user id is replaced with the given one before upload.
            it.userId = userId
            return@flatMap uploadBoth(it)
        }
    }

    // Uploads only the non-empty lists; nothing to send yields a plain "ok"
    private fun uploadBoth(userLocalProfile: UserProfileResponse): Observable<SimpleResponse> {
        // Each `!!` throws if that list is null, which fromCallable/flatMap turn into onError. For
        // example, 3 anime and 0 seasons picks the second branch and calls only putAnimeList.
        return when {
            userLocalProfile.userAnime!!.isNotEmpty() && userLocalProfile.userSeason!!.isNotEmpty() ->
                restApi.putAnimeList(userLocalProfile).flatMap { restApi.putSeasonList(userLocalProfile) }
            userLocalProfile.userAnime!!.isNotEmpty() && userLocalProfile.userSeason!!.isEmpty() -> restApi.putAnimeList(userLocalProfile)
            userLocalProfile.userAnime!!.isEmpty() && userLocalProfile.userSeason!!.isNotEmpty() -> restApi.putSeasonList(userLocalProfile)
            else -> Observable.just(SimpleResponse(200, "ok"))
        }
    }

    fun setSeasonStatus(seasonId: Int, status: Int): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null) {
            setSeasonStatusDB(seasonId, status).flatMap { restApi.putSeason(UserSeasonModel(currentUser.uid, seasonId.toString(), status, null)) }
        } else {
            setSeasonStatusDB(seasonId, status)
        }
    }

    private fun setSeasonStatusDB(seasonId: Int, status: Int): Observable<SimpleResponse> {
        return Observable.fromCallable {
            localDb.setSeasonStatus(seasonId, status)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun setSeasonLastNum(seasonId: Int, lastNum: Int): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null) {
            // Only lastNum is filled; status goes as null.
            setSeasonLastNumDB(seasonId, lastNum).flatMap { restApi.putSeason(UserSeasonModel(currentUser.uid, seasonId.toString(), null, lastNum)) }
        } else {
            setSeasonLastNumDB(seasonId, lastNum)
        }
    }

    private fun setSeasonLastNumDB(seasonId: Int, lastNum: Int): Observable<SimpleResponse> {
        return Observable.fromCallable {
            localDb.setSeasonSeries(seasonId, lastNum)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun setSeasonWatched(seasonId: Int, status: Int, lastNum: Int): Observable<SimpleResponse> {
        val currentUser = firebaseAuth.currentUser
        return if (currentUser != null) {
            // Status and lastNum go together in one request.
            setSeasonWatchedDB(seasonId, status, lastNum).flatMap { restApi.putSeason(UserSeasonModel(currentUser.uid, seasonId.toString(), status, lastNum)) }
        } else {
            setSeasonWatchedDB(seasonId, status, lastNum)
        }
    }

    private fun setSeasonWatchedDB(seasonId: Int, status: Int, lastNum: Int): Observable<SimpleResponse> {
        return Observable.fromCallable {
            // The two writes share one callable; if the second throws, the status change is kept
            // while the chain fails.
            localDb.setSeasonStatus(seasonId, status)
            localDb.setSeasonSeries(seasonId, lastNum)
            return@fromCallable SimpleResponse(200, "ok")
        }
    }

    fun registerUser(profileRequest: ProfileRequest): Observable<SimpleResponse> {
        // Goes straight to the API with no local write and no signed-in check.
        return restApi.registerProfile(profileRequest)
    }

    fun updateUser(profileRequest: ProfileRequest): Observable<SimpleResponse> {
        return restApi.updateProfile(profileRequest)
    }

}
