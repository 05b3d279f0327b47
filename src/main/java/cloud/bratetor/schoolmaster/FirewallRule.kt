package cloud.bratetor.schoolmaster

/** Firewall rule for one app package. */
data class FirewallRule(
    val pkg: String,
    val appName: String?,
    val mode: String,
    val dailyLimitMinutes: Int?
)
