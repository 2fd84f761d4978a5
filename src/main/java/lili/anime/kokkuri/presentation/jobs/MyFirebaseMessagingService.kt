/*
 * Receives Firebase Cloud Messaging messages and, when the data payload has an update key, posts a
 * priority notification linking to this app's store page. Private helpers also build dispatcher
 * jobs routed to KokkuriJobService by tag, and a notification opening MainActivity with
 * NOTIFY_EXTRA set to 2.
 */
package lili.anime.kokkuri.presentation.jobs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import com.firebase.jobdispatcher.Job
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.main.MainActivity
import lili.anime.kokkuri.presentation.utils.NotificationUtil

class MyFirebaseMessagingService: FirebaseMessagingService() {


    override fun onNewToken(token: String) {

    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        if (remoteMessage.data.isEmpty()) {
        } else {
        }

        if (remoteMessage.data.containsKey("update")){
            // An absent version becomes -1, so it never passes the check below. A value that isn't
            // an integer makes toInt throw.
            val version = remoteMessage.data["version"]?.toInt()?:-1
            // Only versions above 21 notify: "22" with a body posts the notification, while "21"
            // or a missing body posts nothing.
            if (version > 21) {
                remoteMessage.data["body"]?.let { sendToMarketNotification(it) }
            }
        }
    }

    private fun scheduleJob() {
        val myJob = createBaseBuilder(OtherDummyJob.TAG).build()
        App.dispatcher.schedule(myJob)
    }

    /**
     * The tag set here is what KokkuriJobCreate matches to choose the job class when
     * KokkuriJobService starts the job.
     */
    private fun createBaseBuilder(tag: String): Job.Builder {
        return App.dispatcher.newJobBuilder()
                .setService(KokkuriJobService::class.java) // the JobService that will be called
                .setTag(tag)
    }

    private fun handleNow() {
        Log.e(TAG, "Short lived task is done.")
    }

    private fun sendNotification(messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        val bundle = Bundle()
        bundle.putInt(MainActivity.NOTIFY_EXTRA, 2)
        intent.putExtras(bundle)
        NotificationUtil.startPriorityNotification(this, intent, messageBody)
    }

    private fun sendToMarketNotification(messageBody: String) {
        val appPackageName = packageName
        // The market scheme opens this app's listing, found by its package name, in a store app
        // that handles the scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
        val bundle = Bundle()
        bundle.putInt(MainActivity.NOTIFY_EXTRA, 2)
        intent.putExtras(bundle)
        NotificationUtil.startPriorityNotification(this, intent, messageBody)
    }

    companion object {
        private var TAG = "MyFirebaseMsgService"
    }
}
