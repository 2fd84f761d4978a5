/*
 * Holds the username and password that Gson writes as the credentials body of a token request.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TokenRequest {

    /**
     * Both fields start filled, so a bare TokenRequest() can be sent as is.
     */
    @Expose
    @SerializedName("username")
    var username: String = "lili.anime.kokkuri;21.0;"

    @Expose
    @SerializedName("password")
    var password: String = "YOUR_API_PASSWORD"
}
