/*
 * Holds an age value with an occurrence count that starts at one and is raised by addCount.
 */
package lili.anime.kokkuri.data

data class Age(var id: Int, var age: Int) {
    var count = 1
    var isChecked = true
    fun addCount() {
        count++
    }
}
