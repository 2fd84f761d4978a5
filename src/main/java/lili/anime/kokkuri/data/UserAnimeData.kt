/*
 * Groups user data as raw String fields and as maps with Int values, keyed by tag id, by Int or by
 * the RAITING, YEAR and SERIESINFO enums. Authors are kept both as a list and as a map, and this
 * class does not keep the two in step.
 */
package lili.anime.kokkuri.data

class UserAnimeData {
    var userAge: String = ""
    var userRaitingArr:String = ""
    var userYearArr:String = ""
    var userSeriesArr:String = ""
    var time: String = ""
    var userTags: HashMap<Int, Tag> = hashMapOf()
    var userAges: HashMap<Int, Int> = hashMapOf()
    var userAuthors: ArrayList<Author> = arrayListOf()
    var userAuthorsMap: HashMap<Int, Author> = hashMapOf()
    var userRaitings: HashMap<RAITING, Int> = hashMapOf()
    var userYears: HashMap<YEAR, Int> = hashMapOf()
    var userSeries: HashMap<SERIESINFO, Int> = hashMapOf()
}
