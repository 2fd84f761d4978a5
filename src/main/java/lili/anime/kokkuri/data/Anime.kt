package lili.anime.kokkuri.data

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan

import java.util.Objects

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.component.WordSpan
import lili.anime.kokkuri.presentation.screen.clicklisteners.WordClickListener
import lili.anime.kokkuri.presentation.utils.Sorting
import lili.anime.kokkuri.presentation.utils.getNormalize
import lili.anime.kokkuri.presentation.utils.getNormalizeWithoutE

/**
 * Класс, описывающий объект аниме.
 */
class Anime {
    var count = 0.0
    var score = 0
    var nameJapan = ""
    var name = ""
    var description = ""
    var image = ""
    var video = ""
    var tags: Spannable = SpannableString("")
    var age = 3
    var base = ""
    var authorsId = ArrayList<Int>()
    var authors = ArrayList<String>()
    var producersId = ArrayList<Int>()
    var producers = ArrayList<String>()
    var seasons = ""

    var normalJapanName = ""
    var normalRusName = ""
    var normalAlterName = ""
    var id = 0
    var year = 0
    var status = 0
    var favorite = false
    var userPositionId = 0
    var seriesCount = 0
    var raiting: Double = 0.0

    var baseId = 0
    
    /**
     * Функция для получения логика с текстом о сниматователях.
     *
     * @param headOne Заголовок с текстом для одного.
     * @param headMany Заголовок с текстом для нескольких.
     * @param clickListener Слушатель для обработки нажатия.
     * @return Autors Text
     */
    fun getAuthorsText(headOne: String, headMany: String, clickListener: WordClickListener): Spannable {
        val newText: SpannableStringBuilder
        if (authors.size == 1) {
            newText = SpannableStringBuilder(headOne).append(" ").append(
                authors[0]
            )
            // The range is computed after the append, so length minus the name length covers
            // exactly the name just added and no earlier text.
            newText.setSpan(
                WordSpan(authors[0], clickListener),
                newText.length - authors[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            newText.setSpan(
                UnderlineSpan(),
                newText.length - authors[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // Unlike the single-author branch, no space is added after headMany, so that header
            // must carry its own separator. An empty list reaches this branch and authors[0]
            // throws IndexOutOfBoundsException, so at least one author is required.
            newText = SpannableStringBuilder(headMany).append(authors[0])
            newText.setSpan(
                WordSpan(authors[0], clickListener),
                newText.length - authors[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            newText.setSpan(
                UnderlineSpan(),
                newText.length - authors[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Names after the first are joined with ", " and a line break follows every second
            // name, so [A, B, C, D, E] gives "A, B,\nC, D,\nE".
            for (i in 1 until authors.size) {
                if (i % 2 == 0) {
                    newText.append(",\n")
                } else {
                    newText.append(", ")
                }
                newText.append(authors[i])
                newText.setSpan(
                    WordSpan(authors[i], clickListener),
                    newText.length - authors[i].length,
                    newText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                newText.setSpan(
                    UnderlineSpan(),
                    newText.length - authors[i].length,
                    newText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // Only the header is bold, and its length sets the range, so the header measured here must
        // be the one chosen in the branch above.
        val boldSpan = StyleSpan(Typeface.BOLD)
        if (authors.size == 1) {
            newText.setSpan(boldSpan, 0, headOne.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            newText.setSpan(boldSpan, 0, headMany.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return newText
    }

    /**
     * Функция для получения логика с текстом о режиссёрах.
     *
     * @param headOne Заголовок с текстом для одного.
     * @param headMany Заголовок с текстом для нескольких.
     * @param clickListener Слушатель для обработки нажатия.
     * @return Producers Text
     */
    fun getProducersText(headOne: String, headMany: String, clickListener: WordClickListener): Spannable {
        val newText: SpannableStringBuilder
        if (producers.size == 1) {
            newText = SpannableStringBuilder(headOne).append(" ").append(
                producers[0]
            )
            newText.setSpan(
                WordSpan(producers[0], clickListener),
                newText.length - producers[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            newText.setSpan(
                UnderlineSpan(),
                newText.length - producers[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            // headMany is used without an added space, and an empty producers list throws
            // IndexOutOfBoundsException here.
            newText = SpannableStringBuilder(headMany).append(producers[0])
            newText.setSpan(
                WordSpan(producers[0], clickListener),
                newText.length - producers[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            newText.setSpan(
                UnderlineSpan(),
                newText.length - producers[0].length,
                newText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Same layout as the author text: a line break after every second name, so five
            // producers take three lines.
            for (i in 1 until producers.size) {
                if (i % 2 == 0) {
                    newText.append(",\n")
                } else {
                    newText.append(", ")
                }
                newText.append(producers[i])
                newText.setSpan(
                    WordSpan(producers[i], clickListener),
                    newText.length - producers[i].length,
                    newText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                newText.setSpan(
                    UnderlineSpan(),
                    newText.length - producers[i].length,
                    newText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // The bold range must use the same header as the branch above, or the bold part would be
        // cut short or run into the names.
        val boldSpan = StyleSpan(Typeface.BOLD)
        if (producers.size == 1) {
            newText.setSpan(boldSpan, 0, headOne.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            newText.setSpan(boldSpan, 0, headMany.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return newText
    }

    /**
     * Функция для получения логика с текстом о базах.
     *
     * @param head Заголовок.
     * @return Base Text
     */
    fun getBaseText(head: String): Spannable {
        // Header and base are joined by one space, and only the header is bold.
        val newText = SpannableString("$head $base")
        val boldSpan = StyleSpan(Typeface.BOLD)
        newText.setSpan(boldSpan, 0, head.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return newText
    }

    /**
     * Функция для получения логика с текстом о годе выпуска.
     *
     * @param context Контекст
     * @return Year Text
     */
    fun getYearText(context: Context): Spannable {
        val newText = SpannableString(context.getString(R.string.result_year, year))
        val boldSpan = StyleSpan(Typeface.BOLD)
        // The whole formatted year string is bold, not just a header.
        newText.setSpan(boldSpan, 0, newText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return newText
    }

    /**
     * Функция для получения логика с текстом о возрастном рейтинге.
     *
     * @param context Контекст
     * @return Age Text
     */
    fun getAgeText(context: Context): Spannable {
        val redSpan = ForegroundColorSpan(Color.RED)
        val boldSpan = StyleSpan(Typeface.BOLD)
        val newText = SpannableString(context.getString(R.string.result_age, age))
        // Only ages above 14 are red and bold, so 14 itself stays plain.
        if (age > 14) {
            newText.setSpan(redSpan, 0, newText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            newText.setSpan(boldSpan, 0, newText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return newText
    }

    /**
     * Функция для проверки наличия года выпуска в диапазоне.
     *
     * @param yearStart Год начала
     * @param yearEnd Год финиша
     * @return true = входит
     */
    private fun inYearRange(yearStart: Int, yearEnd: Int): Boolean {
        // Both bounds are inclusive. If yearStart is above yearEnd, nothing matches.
        return yearStart <= year && yearEnd >= year
    }

    /**
     * Функция для проверки наличия среднего рейтинга в диапазоне.
     *
     * @param raitStart Рейтинг начала
     * @param raitEnd Рейтинг финиша
     * @return true = входит
     */
    private fun inRaitingRange(raitStart: Double, raitEnd: Double): Boolean {
        // Both bounds are inclusive. If raitStart is above raitEnd, the range is empty and nothing
        // matches.
        return raiting in raitStart..raitEnd
    }

    /**
     * Функция для проверки наличия количества серий в диапазоне.
     *
     * @param series Диапазон количества серий
     * @return true = входит
     */
    private fun inSeriesCountRange(series: Series): Boolean {
        // Exactly one episode matches isOne and 100 or more matches isMany. Everything else,
        // including 0 and negative counts, matches isSome.
        if (seriesCount == 1) {
            return series.isOne
        }
        if (seriesCount >= 100) {
            return series.isMany
        }
        return if (seriesCount < 100) {
            series.isSome
        } else false
    }

    /**
     * Функция для проверки наличия возрастного рейтинга в диапазоне нескольких.
     *
     * @param ages Набор возрастных рейтингов
     * @return true = входит
     */
    private fun inAgesRange(ages: ArrayList<Int>): Boolean {
        // An empty list matches no age.
        for (item in ages) {
            if (item == age) {
                return true
            }
        }
        return false
    }

    /**
     * Функция для проверки наличия id базы в диапазоне нескольких.
     *
     * @param bases Набор id баз
     * @return true = входит
     */
    fun inBasesRange(bases: ArrayList<Int>): Boolean {
        // An empty list matches no base.
        for (item in bases) {
            if (item == baseId) {
                return true
            }
        }
        return false
    }

    /**
     * Функция для проверки наличия статуса просмотра в диапазоне нескольких.
     *
     * @param statuses Набор статусов
     * @return true = входит
     */
    fun inStatusesRange(statuses: ArrayList<Int>): Boolean {
        for (item in statuses) {
            // An entry of 6 matches any anime marked favorite, whatever its status.
            if (item == status || item == 6 && favorite) {
                return true
            }
        }
        return false
    }

    /**
     * Функция для проверки наличия года выпуска, среднего рейтинга, количества серий и возрастного рейтинга одного аниме в диапазоне нескольших аниме.
     *
     * @param animeSettings Диапазоны
     * @return true = входит
     */
    fun inYRSARange(animeSettings: AnimeSettings): Boolean {
        // All four checks must pass, and evaluation stops at the first one that fails.
        return inYearRange(animeSettings.startYear, animeSettings.endYear) && inRaitingRange(
            animeSettings.startRait,
            animeSettings.endRait
        ) && inSeriesCountRange(animeSettings.series) && inAgesRange(animeSettings.ages)
    }

    /**
     * Функция для заполнения ссылок на скриншоты к аниме.
     *
     * @return список ссылок на скриншоты
     */
    val screenshots: ArrayList<String>
        get() {
            // A new list is built on each access, with four paths derived from id and suffixed -1
            // to -4.
            val screenshots = ArrayList<String>()
            for (i in 1..4) {
                screenshots.add("http://media.example/static/screenshots/$id-$i.jpg")
            }
            return screenshots
        }

    /**
     * Констукторы
     */
    constructor(
        id: Int,
        name_japan: String,
        name: String,
        year: Int,
        alterName: String,
        age: Int,
        seriesCount: Int,
        raiting: Double,
        favorite: Boolean,
        status: Int,
        userPositionId: Int,
        baseId: Int,
        authorsId: String,
        producersId: String
    ) {
        this.id = id
        nameJapan = name_japan
        this.name = name
        image = "http://media.example/static/posters/$id.jpg"
        this.year = year
        this.age = age
        this.status = status
        this.favorite = favorite
        this.userPositionId = userPositionId
        this.seriesCount = seriesCount
        this.raiting = raiting
        this.baseId = baseId

        this.authorsId.clear()
        // split(";") on an empty string gives one empty item and toInt then throws
        // NumberFormatException, as it does for a trailing semicolon or any non-digit text. "3;17"
        // gives [3, 17].
        for (i in authorsId.split(";").toTypedArray()) {
            this.authorsId.add(i.toInt())
        }

        this.producersId.clear()
        for (i in producersId.split(";").toTypedArray()) {
            this.producersId.add(i.toInt())
        }

        setNormalNames(alterName)
    }

    constructor(
        id: Int,
        name_japan: String,
        name: String,
        description: String,
        year: Int,
        video: String,
        age: Int,
        seriesCount: Int,
        raiting: Double,
        favorite: Boolean,
        status: Int,
        userPositionId: Int
    ) {
        this.id = id
        nameJapan = name_japan
        this.name = name
        this.description = description
        image = "http://media.example/static/posters/$id.jpg"
        this.year = year

        // Удаление лишнего в начале и в конце
        // After trimming, each pair of spaces is replaced once in a single pass, so four spaces in
        // a row become two, not one.
        this.video = video.trim { it <= ' ' }.replace("  ", " ")

        // Заполнение остальных полей
        this.age = age
        this.status = status
        this.favorite = favorite
        this.seriesCount = seriesCount
        this.raiting = raiting
        this.userPositionId = userPositionId

        setNormalNames()
    }

    /**
     * Функция для того, чтобы заполнить списки авторов и продюсеров при помощи переданных ID.
     *
     * @param authorsId Строка с ID авторов через точку с запятой.
     * @param producersId Строка с ID режиссёров через точку с запятой.
     */
    fun putAuthors(authorsId: String, producersId: String) {
        // Old ids are cleared first, so a repeated call replaces the lists instead of extending
        // them. Parsing follows the same rules as the first constructor.
        this.authorsId.clear()
        for (i in authorsId.split(";").toTypedArray()) {
            this.authorsId.add(i.toInt())
        }
        this.producersId.clear()
        for (i in producersId.split(";").toTypedArray()) {
            this.producersId.add(i.toInt())
        }
    }

    /**
     * Функция для того, чтобы заполнить нормализованные названия и поставить хык для "э" и "е".
     *
     * @param alterName Альтернативное название аниме
     */
    fun setNormalNames(alterName: String = "") {
        normalJapanName = getNormalizeWithoutE(nameJapan)
        // The Russian name goes through getNormalize and then getNormalizeWithoutE. It must be set
        // before the combined key below is built from it.
        normalRusName = getNormalize(name)
        normalRusName = getNormalizeWithoutE(normalRusName)
        val normalAlterName = getNormalize(alterName)
        val normalName = normalJapanName.replace("э", "е")
        val normalRusAlterName = normalRusName.replace("э", "е")
        // The three parts are joined with no separator, alternative name first. Both names get "э"
        // replaced with "е" here.
        this.normalAlterName = "$normalAlterName$normalName$normalRusAlterName"
    }

    /**
     * Функция для того, чтобы сравнить количество одного аниме с другим.
     * Если количество одинаково, то сравнение идёт по рейтингу.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в количестве между двумя аниме.
     */
    fun compareCount(anime: Anime): Int {
        // Equal counts fall back to rating, and both orders are ascending.
        if (count == anime.count) {
            return raiting.compareTo(anime.raiting)
        }
        return count.compareTo(anime.count)
    }

    /**
     * Функция для того, чтобы сравнить год выпуска одного аниме с другим.
     * Если года одинаковы, то сравнение идёт по рейтингу.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в годе выпуска между двумя аниме.
     */
    fun compareYear(anime: Anime): Int {
        // Equal years fall back to rating, and both orders are ascending.
        if (year == anime.year) {
            return raiting.compareTo(anime.raiting)
        }
        return year.compareTo(anime.year)
    }

    /**
     * Функция для того, чтобы сравнить id одного аниме с другим.
     *
     * @param anime Второе аниме для сравнения.
     * @return Результат сравнения по id.
     */
    fun compareId(anime: Anime): Int {
        return id.compareTo(anime.id)
    }

    /**
     * Функция для того, чтобы сравнить рейтинг одного аниме с другим.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в рейтинге между двумя аниме.
     */
    fun compareRaiting(anime: Anime): Int {
        return raiting.compareTo(anime.raiting)
    }

    /**
     * Функция для того, чтобы сравнить названия на русском одного аниме с другим.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в названии на русском между двумя аниме.
     */
    fun compareName(anime: Anime): Int {
        return normalRusName.compareTo(anime.normalRusName)
    }

    /**
     * Функция для того, чтобы сравнить названия на японском одного аниме с другим.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в названии на японском между двумя аниме.
     */
    fun compareJapName(anime: Anime): Int {
        return normalJapanName.compareTo(anime.normalJapanName)
    }

    /**
     * Функция для того, чтобы сравнить id выбора одного аниме с другим.
     *
     * @param anime Второе аниме для сравнения.
     * @return Разницу в выборе между двумя аниме.
     */
    fun compareUserPositionId(anime: Anime): Int {
        // The arguments are swapped, so this orders by userPositionId descending.
        return anime.userPositionId.compareTo(userPositionId)
    }

    /**
     * Функция для того, чтобы сравнить все поля одного аниме с другим
     *
     * @param other Второе аниме для сравнения.
     * @return True - равно, False - не равно
     */
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val anime = other as Anime
        // Only these twelve fields take part. Age, status, baseId, userPositionId and the id and
        // name lists are ignored. hashCode uses the same set, so change both together.
        return id == anime.id && year == anime.year && seriesCount == anime.seriesCount && raiting == anime.raiting && nameJapan == anime.nameJapan && name == anime.name && description == anime.description && image == anime.image && count == anime.count && video == anime.video && favorite == anime.favorite && tags == anime.tags
    }

    /**
     * This must hash exactly the fields compared in equals, so that equal objects get equal
     * hashes.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            id,
            nameJapan,
            name,
            description,
            image,
            year,
            count,
            video,
            favorite,
            tags,
            seriesCount,
            raiting
        )
    }

    /**
     * Классы для сравнения при сортировке
     */
    class AnimeYearSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareYear(o2)
        }
    }

    class AnimeRaitingSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareRaiting(o2)
        }
    }

    class AnimeCountSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareCount(o2)
        }
    }

    class AnimeRusSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareName(o2)
        }
    }

    class AnimeJapSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareJapName(o2)
        }
    }

    class AnimeIdSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            return o1.compareId(o2)
        }
    }

    class AnimeUserPositionIdSorting : Sorting<Anime> {
        override fun compare(o1: Anime, o2: Anime): Int {
            // Descending by userPositionId, unlike the other sortings, which are ascending.
            return o1.compareUserPositionId(o2)
        }
    }
}
