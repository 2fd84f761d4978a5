/*
 * Persists a launch counter, a reward total, the user's name and mail, and a do-not-disturb flag
 * in one private SharedPreferences file whose key names live in the companion object. Each getter
 * reads the file directly, so values stay current across instances. Each writer commits through
 * apply(), which updates the in-memory copy at once and writes to disk in the background.
 */
package lili.anime.kokkuri.data.preferences

import android.content.Context
import android.content.SharedPreferences

class LocalData(context: Context) {

    /**
     * Context.MODE_PRIVATE, so only this app can read the file.
     */
    private val mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    val launchCount: Int
        get() = mSharedPreferences.getInt(KEY_LAUNCH_COUNT, 0)

    fun addLaunchCount() {
        // Read-modify-write: starts from 0 when the key is absent, so the first call stores 1.
        val count = mSharedPreferences.getInt(KEY_LAUNCH_COUNT, 0) + 1
        val editor = mSharedPreferences.edit()
        editor.putInt(KEY_LAUNCH_COUNT, count)
        editor.apply()
    }

    val rewardCount: Int
        get() = mSharedPreferences.getInt(KEY_REWARD_COUNT, 0)

    fun addRewardCount(rewardCount: Int) {
        // Adds the argument to the stored total; for example, stored 5 and argument 3 gives 8, and
        // a negative argument lowers it.
        val count = mSharedPreferences.getInt(KEY_REWARD_COUNT, 0) + rewardCount
        val editor = mSharedPreferences.edit()
        editor.putInt(KEY_REWARD_COUNT, count)
        editor.apply()
    }

    var userName: String
        get() = mSharedPreferences.getString(KEY_USER_NAME, "ОЯШ")
        set(userName) {
            val editor = mSharedPreferences.edit()
            editor.putString(KEY_USER_NAME, userName)
            editor.apply()
        }

    var userMail: String
        get() = mSharedPreferences.getString(KEY_USER_MAIL, "")
        set(userMail) {
            val editor = mSharedPreferences.edit()
            editor.putString(KEY_USER_MAIL, userMail)
            editor.apply()
        }

    val dontDisturb: Boolean
        get() = mSharedPreferences.getBoolean(KEY_USER_DONT_DISTURB, false)

    /**
     * Only ever stores true; nothing in this class clears the flag.
     */
    fun setDontDisturb() {
        val editor = mSharedPreferences.edit()
        editor.putBoolean(KEY_USER_DONT_DISTURB, true)
        editor.apply()
    }

    companion object {

        private const val PREFERENCES = "KOKKURI_PREFERENCES"

        private const val KEY_LAUNCH_COUNT = "KEY_LAUNCH_COUNT"
        private const val KEY_REWARD_COUNT = "KEY_REWARD_COUNT"
        private const val KEY_USER_NAME = "KEY_USER_NAME"
        private const val KEY_USER_MAIL = "KEY_USER_MAIL"
        private const val KEY_USER_DONT_DISTURB = "KEY_USER_DONT_DISTURB"
    }
}
