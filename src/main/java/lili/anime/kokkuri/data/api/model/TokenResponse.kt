/*
 * Receives the token string from a token response; @JvmField exposes it as a plain Java field with
 * no getter or setter.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class TokenResponse {

    @Expose
    @SerializedName("token")
    @JvmField
    var token: String = ""
}
