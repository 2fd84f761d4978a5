/*
 * Body of a user profile request that Gson writes under the user_ prefixed keys. Every field
 * starts empty, so callers set the values they need before sending.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ProfileRequest {
        @SerializedName("user_id")
        @Expose
        var userId: String = ""

        @SerializedName("user_email")
        @Expose
        var userEmail: String = ""

        @SerializedName("user_name")
        @Expose
        var userName: String = ""

        @SerializedName("user_push")
        @Expose
        var userPush: String = ""

        @SerializedName("user_pic")
        @Expose
        var userPic: String = ""
}
