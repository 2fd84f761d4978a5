/*
 * Holds a season entry's position id, id, status code and series number, all filled by its single
 * constructor.
 */
package lili.anime.kokkuri.data

class UserSeason {
    var positionId: Int = 0
    var id: Int = 0
    var status: Int = 0
    var series: Int = 0

    constructor(positionId: Int, id: Int, status: Int, series: Int) {
        this.positionId = positionId
        this.id = id
        this.status = status
        this.series = series
    }
}
