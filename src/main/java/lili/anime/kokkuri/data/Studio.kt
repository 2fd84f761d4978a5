/*
 * Builds a studio's image URL from its id, or returns empty when there is no image.
 */
package lili.anime.kokkuri.data

class Studio(var id: Int, var name: String, var isHasImage: Boolean) {
    fun getImage() : String {
        return if (isHasImage) "http://media-host.example/static/studious/"+id+".jpg" else ""
    }
}
