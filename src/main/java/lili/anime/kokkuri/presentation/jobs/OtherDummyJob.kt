/*
 * Job picked for OtherDummyJob.TAG: it posts a simple notification with fixed text that opens
 * MainActivity with RECOMMEND_EXTRA set to 1. It then returns SUCCESS, so the service finishes it
 * without retry.
 */
package lili.anime.kokkuri.presentation.jobs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.firebase.jobdispatcher.JobParameters
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.NotificationUtil

class OtherDummyJob: BaseJob() {
    override fun run(context: Context, parameters: JobParameters): Int {
        val intent = Intent(context, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt(MainActivity.RECOMMEND_EXTRA, 1)
        intent.putExtras(bundle)
        NotificationUtil.startSimpleNotification(context, intent, "Чтото тут пыхтело и сделало")
        return SUCCESS
    }

    companion object {
        const val TAG = "OtherDummyJob"
    }
}
