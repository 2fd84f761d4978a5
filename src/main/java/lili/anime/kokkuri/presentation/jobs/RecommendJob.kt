/*
 * Job picked for RecommendJob.TAG: it posts a simple notification with a fixed recommendation
 * prompt that opens MainActivity with RECOMMEND_EXTRA set to 1. It returns SUCCESS, so
 * KokkuriJobService reports it finished with no retry.
 */
package lili.anime.kokkuri.presentation.jobs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.firebase.jobdispatcher.JobParameters
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.NotificationUtil

class RecommendJob: BaseJob() {
    override fun run(context: Context, parameters: JobParameters): Int {
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt(MainActivity.RECOMMEND_EXTRA, 1)
        intent.putExtras(bundle)
        NotificationUtil.startSimpleNotification(context, intent, "Для тебя есть подборка рекомендаций! Загляни!")
        return SUCCESS
    }

    companion object {
        const val TAG = "RecommendJob"
    }
}
