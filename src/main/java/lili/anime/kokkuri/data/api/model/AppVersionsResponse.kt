/*
 * Describes an app version record read from JSON. Every field starts with a preset value, so a
 * response missing a key yields that default.
 */
package lili.anime.kokkuri.data.api.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField

class AppVersionsResponse {
    @SerializedName("version")
    @Expose
    @JvmField
    var version: Int = 21

    @SerializedName("package")
    @Expose
    @JvmField
    var packageName: String = "lili.anime.kokkuri"

    @SerializedName("message")
    @Expose
    var message: String = "Давай обновимся?"

    @SerializedName("title")
    @Expose
    var title: String = "Вышло обновление приложения"

}
