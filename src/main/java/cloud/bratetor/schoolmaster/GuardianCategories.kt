package cloud.bratetor.schoolmaster

/**
 * On-device category lookup for app packages and hosts.
 *
 * Categories: adult, streaming, social, gaming, browser, other.
 */
object GuardianCategories {

    /** Known app packages and their categories. */
    private val APP_MAP = mapOf(
        "com.google.android.youtube" to "streaming",
        "com.google.android.apps.youtube.music" to "streaming",
        "com.netflix.mediaclient" to "streaming",
        "com.amazon.avod.thirdpartyclient" to "streaming",
        "com.disney.disneyplus" to "streaming",
        "tv.twitch.android.app" to "streaming",
        "com.zhiliaoapp.musically" to "social",
        "com.instagram.android" to "social",
        "com.facebook.katana" to "social",
        "com.facebook.orca" to "social",
        "com.whatsapp" to "social",
        "com.snapchat.android" to "social",
        "com.twitter.android" to "social",
        "com.roblox.client" to "gaming",
        "com.mojang.minecraftpe" to "gaming",
        "com.epicgames.portal" to "gaming",
        "com.android.chrome" to "browser",
        "com.android.browser" to "browser",
        "org.mozilla.firefox" to "browser",
    )

    /**
     * Unknown packages, including an empty string, fall back to "other".
     */
    fun app(pkg: String): String = APP_MAP[pkg] ?: "other"

    // Substring keyword → category. Cheap, offline. Order matters: the first
    // matching keyword wins.
    private val DOMAIN_KEYWORDS: List<Pair<String, String>> = listOf(
        "porn" to "adult", "xxx" to "adult", "xvideo" to "adult", "xnxx" to "adult",
        "xhamster" to "adult", "redtube" to "adult", "youporn" to "adult", "onlyfans" to "adult",
        "chaturbate" to "adult", "livejasmin" to "adult", "brazzers" to "adult",
        "spankbang" to "adult", "beeg" to "adult", "motherless" to "adult",
        // Streaming/video.
        "youtube" to "streaming", "youtu.be" to "streaming", "netflix" to "streaming",
        "hulu" to "streaming", "twitch" to "streaming", "disneyplus" to "streaming",
        "primevideo" to "streaming", "vimeo" to "streaming", "dailymotion" to "streaming",
        "hotstar" to "streaming",
        // Social.
        "facebook" to "social", "instagram" to "social", "tiktok" to "social",
        "snapchat" to "social", "twitter" to "social", "x.com" to "social",
        // Gaming.
        "roblox" to "gaming", "steam" to "gaming", "epicgames" to "gaming",
        "minecraft" to "gaming",
    )

    /** Classify a host into a category. */
    fun domain(host: String): String {
        // The keywords are all lowercase, so lowercasing the host makes the match
        // case-insensitive.
        val h = host.lowercase()
        // This is a plain substring match taken in list order, so "youtube-porn.example" is
        // "adult" because the adult keywords come first. A keyword with a dot is a domain, matched
        // as the host or one of its subdomains. With no match, including an empty host, the
        // result is "other".
        return DOMAIN_KEYWORDS.firstOrNull { (k, _) ->
            if ('.' in k) h == k || h.endsWith(".$k") else h.contains(k)
        }?.second ?: "other"
    }
}
