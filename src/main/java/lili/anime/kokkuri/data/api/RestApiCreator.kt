/*
 * Builds the RestApi implementation from Retrofit, an RxJava 2 call adapter, a default Gson
 * converter and an OkHttp client. Each create() call builds a new client and Retrofit instance.
 */
package lili.anime.kokkuri.data.api

import com.google.gson.GsonBuilder

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RestApiCreator {

    /**
     * Retrofit.Builder requires a base address, but every RestApi method has an absolute address,
     * so this one does not decide where requests go.
     */
    fun create(): RestApi =
            Retrofit.Builder()
                    .baseUrl("http://backend.service.example/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(buildGsonConverterFactory())
                    .client(buildOkHttpClient())
                    .build()
                    .create(RestApi::class.java)

    private fun buildGsonConverterFactory(): GsonConverterFactory =
            GsonConverterFactory.create(GsonBuilder().create())

    private fun buildOkHttpClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        // With level NONE the logging interceptor stays in the chain but logs nothing.
        interceptor.level = HttpLoggingInterceptor.Level.NONE
        // With the system property kokkuri.api.url (e.g. http://127.0.0.1:PORT) set, read per request,
        // every call goes to that scheme, host and port, keeping its path and query.
        return OkHttpClient.Builder().addInterceptor(interceptor).addInterceptor { chain ->
            val to = System.getProperty("kokkuri.api.url")?.let { okhttp3.HttpUrl.get(it) }
            // If the property is unset, the request passes through unchanged. HttpUrl.get throws
            // if the value is not a valid http or https URL.
            chain.proceed(if (to == null) chain.request() else chain.request().newBuilder().url(chain.request().url()
                    .newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build())
        }.build()
    }
}
