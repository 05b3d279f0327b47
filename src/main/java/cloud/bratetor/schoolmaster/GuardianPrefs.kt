/*
 * Keeps enrollment credentials, the last applied firewall and content state, and sync status in
 * one private SharedPreferences file. Getters return defaults for missing keys (empty string, 0,
 * false, empty set); only token can return null. Each setter is a separate asynchronous apply(),
 * so a run of setters is not one atomic write.
 */
package cloud.bratetor.schoolmaster

import android.content.Context

/** Persists enrollment + the most-recently-applied policy snapshot. */
object GuardianPrefs {

    private const val PREFS = "guardian_agent"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored empty token still counts as not enrolled.
     */
    fun isEnrolled(context: Context) =
        !prefs(context).getString("token", null).isNullOrEmpty()

    fun token(context: Context) = prefs(context).getString("token", null)
    fun baseUrl(context: Context) = prefs(context).getString("baseUrl", "") ?: ""
    fun schoolCode(context: Context) = prefs(context).getString("schoolCode", "") ?: ""
    fun deviceId(context: Context) = prefs(context).getString("deviceId", "") ?: ""
    fun policyVersion(context: Context) = prefs(context).getInt("policyVersion", 0)
    fun appliedRules(context: Context) = prefs(context).getInt("appliedRules", 0)

    fun save(
        context: Context,
        token: String,
        baseUrl: String,
        schoolCode: String,
        deviceId: String,
        name: String?,
        studentUserId: Int?,
    ) {
        // A null name removes that key, and a null studentUserId is stored as 0.
        prefs(context).edit()
            .putString("token", token)
            .putString("baseUrl", baseUrl)
            .putString("schoolCode", schoolCode)
            .putString("deviceId", deviceId)
            .putString("name", name)
            .putInt("studentUserId", studentUserId ?: 0)
            .apply()
    }

    /**
     * appliedRules holds whatever count the caller passes; the firewall passes the size of its
     * blocked set.
     */
    fun setPolicyMeta(context: Context, version: Int, appliedRules: Int) {
        prefs(context).edit()
            .putInt("policyVersion", version)
            .putInt("appliedRules", appliedRules)
            .apply()
    }

    /** Package names the firewall currently has hidden/blocked (source of truth for reversal). */
    fun setBlockedPackages(context: Context, packages: Set<String>) {
        // The whole set is replaced. This stored set is the only record of which packages to
        // unhide later.
        prefs(context).edit().putStringSet("blockedPackages", packages).apply()
    }

    /**
     * The set returned by getStringSet must not be modified in place, so copy it before changing
     * it.
     */
    fun blockedPackages(context: Context): Set<String> =
        prefs(context).getStringSet("blockedPackages", emptySet()) ?: emptySet()

    /** Hard-blocked domains from the policy. */
    fun setBlockedDomains(context: Context, domains: Set<String>) {
        prefs(context).edit().putStringSet("blockedDomains", domains).apply()
    }

    fun blockedDomains(context: Context): Set<String> =
        prefs(context).getStringSet("blockedDomains", emptySet()) ?: emptySet()

    fun setContentEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("contentEnabled", enabled).apply()
    }

    fun contentEnabled(context: Context) = prefs(context).getBoolean("contentEnabled", false)

    fun setSafeSearch(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("safeSearch", enabled).apply()
    }

    fun safeSearch(context: Context) = prefs(context).getBoolean("safeSearch", false)

    fun setServerVersion(context: Context, version: Int) {
        prefs(context).edit().putInt("serverVersion", version).apply()
    }

    fun serverVersion(context: Context) = prefs(context).getInt("serverVersion", 0)

    /**
     * The time is taken when this writes, in epoch milliseconds. A null error is stored as "", so
     * a successful sync reads back an empty lastError.
     */
    fun setSyncResult(context: Context, ok: Boolean, error: String?) {
        prefs(context).edit()
            .putBoolean("lastSyncOk", ok)
            .putLong("lastSyncAt", System.currentTimeMillis())
            .putString("lastError", error ?: "")
            .apply()
    }

    fun lastSyncOk(context: Context) = prefs(context).getBoolean("lastSyncOk", false)
    fun lastSyncAt(context: Context) = prefs(context).getLong("lastSyncAt", 0L)
    fun lastError(context: Context) = prefs(context).getString("lastError", "") ?: ""

    /**
     * This removes every key, including the token and blockedPackages, so isEnrolled turns false.
     * Apps hidden earlier lose their record here, which is why enforcement must be cleared first.
     */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
