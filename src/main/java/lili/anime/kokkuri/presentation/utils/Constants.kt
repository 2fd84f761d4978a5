/*
 * Groups integer codes for watch status, screen kind and sort order, plus an email regex; codes
 * are compared by value, so each group's numbers act as its keys.
 */
package lili.anime.kokkuri.presentation.utils

object Constants {

    const val STATUS_NOT_SELECTED = 0
    const val STATUS_FAVORITE = 0
    const val STATUS_WILL_WATCH = 1
    const val STATUS_NOW_WATCH = 2
    const val STATUS_WATCHED = 3
    const val STATUS_DROPPED = 4
    const val STATUS_WILL_NOT_WATCH = 5

    const val SCREEN_AUTHOR = 1
    const val SCREEN_TAG = 2
    const val SCREEN_TAGS_SEARCH = 3
    const val SCREEN_CHOOSE = 4
    const val SCREEN_SEASONS = 5
    const val SCREEN_ALL_SEASONS = 6

    const val SORT_RAIT_DOWN = 0
    const val SORT_RAIT_UP = 1
    const val SORT_NAME_RUS_AYA = 2
    const val SORT_NAME_RUS_YAA = 3
    const val SORT_NAME_JAP_AZ = 4
    const val SORT_NAME_JAP_ZA = 5
    const val SORT_YEAR_DOWN = 6
    const val SORT_YEAR_UP = 7
    const val SORT_ID_LAST = 8
    const val SORT_TAG_COUNT = 9
    const val SORT_ID_FIRST = 10

    const val EMAIL_PATTERN =
        "[a-zA-Zа-яА-Я]+[\\wа-яА-Я#%&!$+^_={|}?*`~.'/\\-]*@[\\wа-яА-Я]+(\\.[\\wа-яА-Я]+[\\wа-яА-Я\\-]+)"
}
