/*
 * Declares the HTTP endpoints the app calls; RestApiCreator turns them into a Retrofit proxy whose
 * calls return RxJava streams. Most calls POST a TimestampRequest as JSON and receive a list of
 * one catalog model type. Others check for updates, fetch, register or change the user profile,
 * and PUT the user's anime and season records. Every annotation carries an absolute address, so
 * the base address set in RestApiCreator is not joined to these paths. Authenticated calls read
 * App.token through a default argument, so the token should be set before such a call unless the
 * caller passes its own header.
 */
package lili.anime.kokkuri.data.api

import io.reactivex.Completable
import io.reactivex.Observable

import java.util.ArrayList

import lili.anime.kokkuri.data.api.model.AnimeExtraResponse
import lili.anime.kokkuri.data.api.model.AnimeResponse
import lili.anime.kokkuri.data.api.model.AnimeSeasonsResponse
import lili.anime.kokkuri.data.api.model.AppVersionsResponse
import lili.anime.kokkuri.data.api.model.AuthorsResponse
import lili.anime.kokkuri.data.api.model.FranchiseResponse
import lili.anime.kokkuri.data.api.model.ProfileRequest
import lili.anime.kokkuri.data.api.model.ReplacesResponse
import lili.anime.kokkuri.data.api.model.SeasonsResponse
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.data.api.model.SimpleResponse
import lili.anime.kokkuri.data.api.model.StudioResponse
import lili.anime.kokkuri.data.api.model.TagResponse
import lili.anime.kokkuri.data.api.model.TimestampRequest
import lili.anime.kokkuri.data.api.model.TokenRequest
import lili.anime.kokkuri.data.api.model.TokenResponse
import lili.anime.kokkuri.data.api.model.UpdateRequest
import lili.anime.kokkuri.data.api.model.UpdateResponse
import lili.anime.kokkuri.data.api.model.UserAnimeModel
import lili.anime.kokkuri.data.api.model.UserProfileResponse
import lili.anime.kokkuri.data.api.model.UserSeasonModel
import lili.anime.kokkuri.presentation.application.App

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT

/**
 * Kotlin evaluates each Authorization default at every call, so a new value in App.token is used
 * by the next request. The catalog list fetches send the token bare, while the profile and put
 * calls prefix it with "Bearer ".
 */
interface RestApi {

    /**
     * Like the other list fetches, the Gson converter serializes the timestamp body and parses the
     * reply into a list of response models. The Observable emits that list once and completes, or
     * emits an error if the request fails.
     */
    @POST("https://backend.service.example/v2/anime-extra")
    @Headers("Content-Type: application/json")
    fun getAnimeExtraList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<AnimeExtraResponse>>

    @POST("https://backend.service.example/v1/animelist")
    @Headers("Content-Type: application/json")
    fun getAnimeList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<AnimeResponse>>

    @POST("https://backend.service.example/v1/anime-seasons")
    @Headers("Content-Type: application/json")
    fun getAnimeSeasonsList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<AnimeSeasonsResponse>>

    @POST("https://backend.service.example/v1/authors")
    @Headers("Content-Type: application/json")
    fun getAuthorsList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<AuthorsResponse>>

    /**
     * Sends an UpdateRequest instead of a timestamp and returns one UpdateResponse rather than a
     * list.
     */
    @POST("https://backend.service.example/v5/check")
    @Headers("Content-Type: application/json")
    fun getCheck(
            @Body updateRequest: UpdateRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<UpdateResponse>

    @POST("https://backend.service.example/v1/franchise")
    @Headers("Content-Type: application/json")
    fun getFranchiseList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<FranchiseResponse>>

    /**
     * The only GET here, and one of two calls with no Authorization header.
     */
    @GET("https://www.service.example/v1/appversion")
    fun getLastAppVersion(): Observable<AppVersionsResponse>

    /**
     * Uses the "Bearer " form of the token, unlike the catalog list fetches above it.
     */
    @POST("https://backend.service.example/v1/get-profile")
    @Headers("Content-Type: application/json")
    fun getProfile(
            @Body profileRequest: ProfileRequest,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<UserProfileResponse>

    @POST("https://backend.service.example/v1/replaces")
    @Headers("Content-Type: application/json")
    fun getReplacesList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<ReplacesResponse>>

    @POST("https://backend.service.example/v1/seasons")
    @Headers("Content-Type: application/json")
    fun getSeasonsList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<SeasonsResponse>>

    @POST("https://backend.service.example/v1/studious")
    @Headers("Content-Type: application/json")
    fun getStudiousList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<StudioResponse>>

    @POST("https://backend.service.example/v2/taglist")
    @Headers("Content-Type: application/json")
    fun getTagsList(
            @Body timestampRequest: TimestampRequest,
            @Header("Authorization") authHeader: String = App.token): Observable<ArrayList<TagResponse>>

    /**
     * Sends no Authorization header, so it does not depend on App.token.
     */
    @POST("https://backend.service.example/v1/get-token")
    @Headers("Content-Type: application/json")
    fun getToken(@Body tokenRequest: TokenRequest): Observable<TokenResponse>

    @PUT("https://backend.service.example/v1/put-anime")
    @Headers("Content-Type: application/json")
    fun putAnime(
            @Body sendUserAnimeRequest: UserAnimeModel,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

    /**
     * The body is a whole UserProfileResponse, the same model getProfile returns; putSeasonList
     * takes the same type for seasons.
     */
    @PUT("https://backend.service.example/v1/put-anime-list")
    @Headers("Content-Type: application/json")
    fun putAnimeList(
            @Body sendUserAnimeListRequest: UserProfileResponse,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

    @PUT("https://backend.service.example/v1/put-season")
    @Headers("Content-Type: application/json")
    fun putSeason(
            @Body sendUserSeasonRequest: UserSeasonModel,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

    @PUT("https://backend.service.example/v1/put-season-list")
    @Headers("Content-Type: application/json")
    fun putSeasonList(
            @Body sendUserSeasonListRequest: UserProfileResponse,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

    /**
     * Registration, fetching and updating all send a ProfileRequest body, using PUT, POST and
     * PATCH respectively.
     */
    @PUT("https://backend.service.example/v1/register")
    @Headers("Content-Type: application/json")
    fun registerProfile(
            @Body profileRequest: ProfileRequest,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

    /**
     * Returns a Completable, so any response body is discarded and callers only see success or an
     * error.
     */
    @POST("https://backend.service.example/v1/send-reply")
    @Headers("Content-Type: application/json")
    fun sendReply(
            @Body sendReplyRequest: SendReplyRequest,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Completable

    @PATCH("https://backend.service.example/v1/update")
    @Headers("Content-Type: application/json")
    fun updateProfile(
            @Body profileRequest: ProfileRequest,
            @Header("Authorization") authHeader: String = "Bearer " + App.token): Observable<SimpleResponse>

}
