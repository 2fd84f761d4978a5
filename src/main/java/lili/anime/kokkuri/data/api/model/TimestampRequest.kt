/*
 * Carries one timestamp string as a request body; with no @SerializedName, Gson uses the property
 * name timestamp as the key.
 */
package lili.anime.kokkuri.data.api.model

data class TimestampRequest (
    val timestamp: String,
        )
