/*
 * Turns the server's policy JSON into an immutable snapshot of firewall rules, lowercased blocked
 * domains and content flags. Every field is read with the lenient opt* accessors, so missing or
 * mistyped entries fall back to defaults or are skipped rather than throwing.
 */
package cloud.bratetor.schoolmaster

import org.json.JSONObject

/** Policy payload received from the server. */
data class GuardianPolicy(
    val enabled: Boolean,
    val mode: String, // "blacklist" | "whitelist"
    val version: Int,
    val rules: List<FirewallRule>,
    val blockedDomains: List<String>,
    val content: Map<String, Boolean>,
) {
    companion object {
        /**
         * Rules without a package_name are dropped. Mode defaults to "blocked". The limit is kept
         * only when the key is present and non-null, so
         * {"package_name":"x","mode":"limited","daily_limit_minutes":30} gives 30, and no key
         * gives null.
         */
        fun fromJson(obj: JSONObject): GuardianPolicy {
            val rules = mutableListOf<FirewallRule>()
            obj.optJSONArray("rules")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    val pkg = r.optString("package_name", "")
                    if (pkg.isNotEmpty()) rules.add(FirewallRule(
                        pkg = pkg,
                        appName = if (r.isNull("app_name")) null else r.optString("app_name"),
                        mode = r.optString("mode", "blocked"),
                        dailyLimitMinutes = if (r.has("daily_limit_minutes") && !r.isNull("daily_limit_minutes"))
                            r.optInt("daily_limit_minutes", 0) else null,
                    ))
                }
            }
            val domains = mutableListOf<String>()
            obj.optJSONArray("blocked_domains")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // " Example.COM " becomes "example.com". Blank entries are dropped and
                    // duplicates are kept.
                    val d = arr.optString(i, "").lowercase().trim()
                    if (d.isNotEmpty()) domains.add(d)
                }
            }
            val content = mutableMapOf<String, Boolean>()
            // Any value not readable as a boolean becomes false.
            obj.optJSONObject("content")?.let { c ->
                c.keys().forEach { k -> content[k] = c.optBoolean(k, false) }
            }
            // With the keys absent, the policy is disabled, in blacklist mode, at version 0.
            return GuardianPolicy(
                enabled = obj.optBoolean("enabled", false),
                mode = obj.optString("mode", "blacklist"),
                version = obj.optInt("version", 0),
                rules = rules,
                blockedDomains = domains,
                content = content,
            )
        }
    }
}
