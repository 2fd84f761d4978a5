/*
 * Holds an anime entry's position id, id, status code, favorite flag stored as an Int, and score,
 * all filled by its single constructor.
 */
package lili.anime.kokkuri.data

class UserAnime {
    var positionId: Int = 0
    var id: Int = 0
    var status: Int = 0
    var isFavorite: Int = 0
    var score: Int = 0

    constructor(positionId: Int, id: Int, status: Int, isFavorite: Int, score: Int) {
        this.positionId = positionId
        this.id = id
        this.status = status
        this.isFavorite = isFavorite
        this.score = score
    }
}
