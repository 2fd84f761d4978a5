/*
 * Reply request body with three required constructor values that Gson writes as subject, from and
 * text. The author property maps to the from key.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SendReplyRequest(
        @SerializedName("subject")
        @Expose
        var subject: String,
        @SerializedName("from")
        @Expose
        var author: String,
        @SerializedName("text")
        @Expose
        var message: String)
