// Stand-in for the Flutter Firebase messaging plugin's service (a pub package, not served here):
// it hands each message on towards Dart as a broadcast to this app.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class FlutterFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        sendBroadcast(Intent(ACTION_REMOTE_MESSAGE).setPackage(packageName).putExtra("notification", remoteMessage))
    }

    companion object {
        const val ACTION_REMOTE_MESSAGE = "io.flutter.plugins.firebase.messaging.NOTIFICATION"
    }
}
