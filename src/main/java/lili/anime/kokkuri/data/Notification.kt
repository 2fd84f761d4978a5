/*
 * Builds a list of Russian user-facing messages about changes to one Season and joins them into a
 * single text. Each addNotification call picks a message by its numeric code and fills it from the
 * current fields of season, so season must already hold the updated values before the call.
 * getEvents then returns the collected messages in insertion order, one per line. seasonId,
 * notifType and isNew are only stored here and are not read by these methods.
 */
package lili.anime.kokkuri.data

class Notification {
    var seasonId: Int
    var season: Season
    var notifType: Int = 0
    var isNew: Int = 0
    var list: ArrayList<String>
    /**
     * Leaves season as a default Season(), so any message added before season is reassigned reads
     * that object's fields.
     */
    constructor(seasonId: Int, notifType: Int, isNew: Int) {
        season = Season()
        list = ArrayList()
        this.seasonId = seasonId
        this.notifType = notifType
        this.isNew = isNew
    }

    /**
     * notifType and isNew keep their default of 0 here.
     */
    constructor(seasonId: Int, season: Season) {
        this.season = Season()
        list = ArrayList()
        this.seasonId = seasonId
        this.season = season
    }

    /**
     * Appends at most one message per call. Codes outside 0 to 5 add nothing, and so does code 5
     * when the status is outside 0 to 3. For example, code 0 with seriesCount 12 adds the message
     * ending in 12.
     */
    fun addNotification(notifType: Int) {
        // 10000 series and year 3000 stand for an unknown value
        when (notifType) {
            0 -> if (season.seriesCount != 10000) list.add(
                "Количество серий изменилось на " + season.seriesCount
            ) else list.add("Изменилось количество серий")
            1 -> if (season.year != 3000) list.add("Год выхода изменился на " + season.year) else list.add(
                "Изменился год выхода"
            )
            2 -> when (season.status) {
                3 -> list.add("Статус изменился на \"Анонс\"")
                2 -> list.add("Статус изменился на \"Онгоинг\"")
                0 -> list.add("Статус изменился на \"Вышел\"")
                1 -> list.add("Статус изменился на \"Нет видео\"")
                else -> list.add("Изменился статус")
            }
            3 -> if (season.anonsDate != "") list.add("Дата выхода изменилась на " + season.anonsDate) else list.add(
                "Изменилась дата выхода"
            )
            4 -> list.add("Вышла " + season.seriesDone + " серия")
            5 -> when (season.status) {
                // The type checks run in the order OVA, ONA, Special, Musical, Movie, using
                // case-sensitive contains. The first match wins, and any other type gets the
                // new-season wording.
                3 -> if (season.type.contains("OVA")) list.add("Анонсирована новая ОВА!") else if (season.type.contains(
                        "ONA"
                    )
                ) list.add("Анонсирована новая ONA!") else if (season.type.contains("Special")) list.add("Анонсирован новый спешл!") else if (season.type.contains(
                        "Musical"
                    )
                ) list.add("Анонсирован новый клип!") else if (season.type.contains("Movie")) list.add(
                    "Анонсирован новый фильм!"
                ) else list.add("Анонсирован новый сезон!")
                2 -> if (season.type.contains("OVA")) list.add("Начался выход новой ОВЫ!") else if (season.type.contains(
                        "ONA"
                    )
                ) list.add("Начался выход новой ONA!") else if (season.type.contains("Special")) list.add("Начался выход нового спешла!") else if (season.type.contains(
                        "Musical"
                    )
                ) list.add("Начался выход нового клипа!") else if (season.type.contains("Movie")) list.add(
                    "Начался выход нового фильма!"
                ) else list.add("Начался новый сезон!")
                0, 1 -> if (season.type.contains("OVA")) list.add("Вышла новая ОВА!") else if (season.type.contains(
                        "ONA"
                    )
                ) list.add("Вышла новая ONA!") else if (season.type.contains("Special")) list.add(
                    "Вышел новый спешл!"
                ) else if (season.type.contains("Musical")) list.add("Вышел новый клип!") else if (season.type.contains(
                        "Movie"
                    )
                ) list.add("Вышел новый фильм!") else list.add("Вышел новый сезон!")
                else -> {
                }
            }
        }
    }

    /**
     * Messages a and b come back as a, newline, b, and an empty list gives an empty string.
     */
    fun getEvents(): String {
        var s = ""
        if (!list.isEmpty()) {
            s = list[0]
            for (i in 1 until list.size) s += "\n" + list[i]
        }
        return s
    }
}
