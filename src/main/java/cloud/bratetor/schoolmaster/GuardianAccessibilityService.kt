package cloud.bratetor.schoolmaster

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast

/**
 * Blocks any app the policy marked blocked while it is in the foreground.
 * The blocked package list is read from GuardianPrefs.
 */
class GuardianAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val fg = event.packageName?.toString() ?: return
        if (fg == packageName) return                          // never block ourselves
        if (fg !in GuardianPrefs.blockedPackages(this)) return // not a blocked package

        // Blocked + foreground. First offence → back; if the same blocked app
        // re-foregrounds within the grace window → escalate to the home screen.
        val now = System.currentTimeMillis()
        // Within 1500 ms of blocking the same package, going back did not keep it away, so go home
        // instead. For example, blocked at t=0 and the same app again at t=900 goes home; again at
        // t=2000 goes back.
        if (fg == lastBlockedPackage && now - lastBlockedAt < 1500) {
            performGlobalAction(GLOBAL_ACTION_HOME)
        } else {
            performGlobalAction(GLOBAL_ACTION_BACK)    // package-agnostic "back" on the foreground app
        }
        lastBlockedPackage = fg
        lastBlockedAt = now
        // Tell the child the app was blocked by the firewall, not a crash.
        Toast.makeText(this, "Blocked by Child Safety", Toast.LENGTH_SHORT).show()
    }

    override fun onInterrupt() {}

    /**
     * These live only in this service instance and start empty whenever the service is recreated.
     */
    private var lastBlockedAt: Long = 0
    private var lastBlockedPackage: String? = null
}
