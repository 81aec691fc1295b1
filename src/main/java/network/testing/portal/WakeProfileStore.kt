/*
 * Keeps the assistant's voice profile (preset, label and wake name) in private shared preferences,
 * and checks each wake name against a keyword-token catalogue read from an app asset. The setters
 * derive or normalise a wake name and refuse it unless the catalogue has a key for it. They then
 * commit synchronously and notify WakeWordService only after the commit succeeds. current() also
 * rewrites a stored wake name that differs from the name derived from the label, provided the
 * catalogue supports the derived name. The parsed catalogue is cached for the life of the process.
 */
package network.testing.portal

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.util.Locale

object WakeProfileStore {

    data class Profile(
        val preset: String,
        val label: String,
        val wakeName: String,
    ) {
        val wakePhrase: String
            get() = wakeName

        /**
         * For the user-supplied preset this is the wake name, or "Assistant" if that is blank.
         * Otherwise a leading "Voice Of" is stripped from the label, so "Voice Of Ada Lovelace"
         * gives "Ada Lovelace". A blank or default label gives "Portal".
         */
        val assistantName: String
            get() {
                if (preset.trim() == USER_SUPPLIED_PRESET) {
                    return wakeName.trim().ifBlank { "Assistant" }
                }
                val clean = label.trim()
                if (clean.isBlank() || clean.equals(DEFAULT_LABEL, ignoreCase = true)) return "Portal"
                val speaker = clean.replace(Regex("^Voice\\s+Of\\s+", RegexOption.IGNORE_CASE), "").trim()
                return speaker.ifBlank { wakeName.trim().ifBlank { "Assistant" } }
            }
    }

    /**
     * Keyword spotter token specs for the wake word and the stop/cancel interrupts.
     */
    data class KeywordTokens(
        val wake: String,
        val stop: String,
        val cancel: String,
    ) {
        /**
         * Appends the production wake boost and threshold, giving a spec of the form "<tokens>
         * :3.0 #0.12".
         */
        fun wakeSpec(): String = tuneKeywordSpec(
            spec = wake,
            boost = PRODUCTION_WAKE_BOOST,
            threshold = PRODUCTION_WAKE_THRESHOLD,
        )

        /**
         * Stop and cancel specs are each tuned with the interrupt values and joined with "/", for
         * example "<stop> :3.1 #0.12/<cancel> :3.1 #0.12". Blank entries are dropped, and if both
         * are blank the result is an empty string.
         */
        fun interruptSpec(): String = listOf(stop, cancel)
            .filter { it.isNotBlank() }
            .joinToString("/") { spec ->
                tuneKeywordSpec(
                    spec = spec,
                    boost = INTERRUPT_BOOST,
                    threshold = INTERRUPT_THRESHOLD,
                )
            }
    }

    private const val PREFS = "portal_native_assistant"
    private const val KEY_PRESET = "voice_preset"
    private const val KEY_LABEL = "voice_label"
    private const val KEY_WAKE_NAME = "wake_name"
    private const val KEY_SETUP_COMPLETE = "setup_complete"
    private const val TOKEN_ASSET = "wake_name_tokens.json"
    private const val DEFAULT_LABEL = "Default Voice"
    private const val FALLBACK_WAKE_NAME = "Portal"
    private const val USER_SUPPLIED_PRESET = "__user_supplied__"
    private const val PRODUCTION_WAKE_BOOST = 3.0f
    private const val PRODUCTION_WAKE_THRESHOLD = 0.12f
    private const val INTERRUPT_BOOST = 3.1f
    private const val INTERRUPT_THRESHOLD = 0.12f
    private const val TAG = "PortalWakeProfile"

    /**
     * Stays null until the first tokenMap call. After that it holds the parsed map, which is empty
     * or partial if loading failed, and it is never reloaded.
     */
    @Volatile private var cachedTokens: Map<String, KeywordTokens>? = null

    private fun tuneKeywordSpec(spec: String, boost: Float, threshold: Float): String {
        // A whole-number boost is written with an explicit ".0" (3.0f gives "3.0"), while other
        // values use Float.toString (3.1f gives "3.1").
        val boostText = if (boost % 1f == 0f) "${boost.toInt()}.0" else boost.toString()
        return spec.replace(Regex(""), "").replace(Regex(""), "").trim() +
            " :$boostText #$threshold"
    }

    fun current(context: Context): Profile {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val preset = prefs.getString(KEY_PRESET, "") ?: ""
        // A missing or blank label becomes "Default Voice" and a missing or blank wake name
        // becomes "Portal", so the Profile fields are never blank.
        val label = (prefs.getString(KEY_LABEL, DEFAULT_LABEL) ?: "").ifBlank { DEFAULT_LABEL }
        val storedWake = (prefs.getString(KEY_WAKE_NAME, FALLBACK_WAKE_NAME) ?: "")
            .ifBlank { FALLBACK_WAKE_NAME }

        // User-supplied profiles keep their stored wake name; other profiles
        // are repaired to the wake name derived from their label when it is packaged.
        if (preset.trim() != USER_SUPPLIED_PRESET) {
            val derived = deriveWakeName(label)
            // The comparison ignores case, so a stored "portal" against a derived "Portal" does
            // not trigger a rewrite.
            if (!storedWake.equals(derived, ignoreCase = true) && supportsWakeName(context, derived)) {
                // If the commit fails, the method falls through and returns the stored wake name
                // without retrying.
                if (prefs.edit().putString(KEY_WAKE_NAME, derived).commit()) {
                    Log.i(TAG, "Repaired assistant wake profile to Hey $derived for '$label'")
                    return Profile(preset, label, derived)
                }
            }
        }
        return Profile(preset, label, storedWake)
    }

    fun isSetupComplete(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SETUP_COMPLETE, false)
    }

    /**
     * Uses apply, so the flag is written asynchronously, unlike the profile setters, which use
     * commit and report failure.
     */
    fun markSetupComplete(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SETUP_COMPLETE, true)
            .apply()
    }

    fun deriveWakeName(label: String): String {
        val clean = label.trim()
        if (clean.isBlank() || clean.equals(DEFAULT_LABEL, ignoreCase = true)) return "Portal"
        val stripped = clean.replace(Regex("^Voice\\s+Of\\s+", RegexOption.IGNORE_CASE), "").trim()
        // Only the first whitespace-separated word is kept. For example, "Voice Of mary jane" is
        // stripped to "mary jane", then "mary" is taken, lowercased and title-cased to "Mary".
        val name = Regex("\\S+").find(stripped)?.value?.trim(*charArrayOf())?.takeIf { it.isNotBlank() } ?: "Portal"
        return name.lowercase(Locale.UK)
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.UK) else it.toString() }
    }

    fun supportsLabel(context: Context, label: String): Boolean =
        supportsWakeName(context, deriveWakeName(label))

    /**
     * Lookup uses the same trimmed, lowercased key that tokenMap stores, so "Mary" matches the
     * catalogue key "mary".
     */
    fun supportsWakeName(context: Context, wakeName: String): Boolean =
        tokenMap(context).containsKey(normalizeKey(wakeName))

    /**
     * Normalise a free-form wake name typed by the user.
     */
    fun normalizeCustomWakeName(value: String): String {
        // Every whitespace-separated word is title-cased and rejoined with single spaces. For
        // example, "  jOHN   smith " becomes "John Smith". Blank input returns "".
        val clean = value.trim()
            .replace(Regex("", RegexOption.IGNORE_CASE), "")
            .trim()
            .trim(*charArrayOf())
        if (clean.isBlank()) return ""
        return clean
            .lowercase(Locale.UK)
            .split(Regex("\\s+"))
            .joinToString(" ") {
                it.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.UK) else c.toString() }
            }
    }

    fun supportsCustomWakeName(context: Context, value: String): Boolean {
        val wakeName = normalizeCustomWakeName(value)
        return wakeName.isNotBlank() && supportsWakeName(context, wakeName)
    }

    fun setUserSuppliedProfile(context: Context, wakeText: String): Boolean {
        val wakeName = normalizeCustomWakeName(wakeText)
        // The name is checked against the catalogue before anything is written, so an unsupported
        // name leaves the stored profile unchanged.
        if (!supportsWakeName(context, wakeName)) {
            Log.w(TAG, "No packaged wake tokens for custom wake '$wakeName'")
            return false
        }
        val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRESET, USER_SUPPLIED_PRESET)
            .putString(KEY_LABEL, "User Supplied")
            .putString(KEY_WAKE_NAME, wakeName)
            .commit()
        if (!committed) return false
        WakeWordService.onWakeProfileChanged(context)
        return true
    }

    /**
     * Store the requested profile only when its wake tokens are packaged in
     * this APK.
     */
    fun setProfile(context: Context, preset: String, label: String): Boolean {
        val safePreset = preset.trim()
        // Reading current() first may itself rewrite a stale stored wake name, and the
        // user-supplied branch below keeps whatever wake name that read returns.
        val current = current(context)

        // The user-supplied preset keeps the current wake name.
        if (safePreset == USER_SUPPLIED_PRESET) {
            val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PRESET, USER_SUPPLIED_PRESET)
                .putString(KEY_LABEL, "User Supplied")
                .putString(KEY_WAKE_NAME, current.wakeName)
                .commit()
            if (!committed) return false
            WakeWordService.onWakeProfileChanged(context)
            return true
        }

        // A blank label falls back to the default label, which derives the wake name "Portal".
        val safeLabel = label.trim().ifBlank { DEFAULT_LABEL }
        val wakeName = deriveWakeName(safeLabel)

        if (!supportsWakeName(context, wakeName)) {
            Log.e(TAG, "Rejecting voice '$safeLabel': APK is missing wake tokens for Hey $wakeName. " +
                "Rebuild with the live /audio catalogue.")
            return false
        }

        val committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PRESET, safePreset)
            .putString(KEY_LABEL, safeLabel)
            .putString(KEY_WAKE_NAME, wakeName)
            .commit()
        // On failure nothing is announced, and WakeWordService keeps its previous profile.
        if (!committed) {
            Log.e(TAG, "Could not persist assistant profile '$safeLabel'")
            return false
        }

        WakeWordService.onWakeProfileChanged(context)
        return true
    }

    /**
     * Falls back to the "portal" entry when the current wake name has no tokens. It throws
     * IllegalStateException if that entry is also absent, which includes the case where the
     * catalogue failed to load.
     */
    fun tokensForCurrent(context: Context): KeywordTokens =
        tokenMap(context)[normalizeKey(current(context).wakeName)]
            ?: tokenMap(context)["portal"]
            ?: error("wake_name_tokens.json does not contain Portal")

    /**
     * These keys are the normalised lowercase names, not display forms.
     */
    fun availableWakeNames(context: Context): Set<String> = tokenMap(context).keys

    private fun normalizeKey(value: String): String = value.trim().lowercase(Locale.UK)

    private fun tokenMap(context: Context): Map<String, KeywordTokens> {
        // The first check needs no lock. The second check inside synchronized ensures that only
        // one thread parses the asset while others wait and then reuse its result.
        cachedTokens?.let { return it }
        synchronized(this) {
            cachedTokens?.let { return it }
            val parsed = mutableMapOf<String, KeywordTokens>()
            try {
                context.assets.open(TOKEN_ASSET).bufferedReader().use { reader ->
                    val root = JSONObject(reader.readText())
                    root.keys().forEach { key ->
                        val item = root.optJSONObject(key) ?: return@forEach
                        val wake = item.optString("wake").trim()
                        if (wake.isNotBlank()) {
                            // Keys that differ only in case collapse to one entry, and whichever
                            // comes later in iteration order wins.
                            parsed[normalizeKey(key)] = KeywordTokens(
                                wake = wake,
                                stop = item.optString("stop").trim(),
                                cancel = item.optString("cancel").trim(),
                            )
                        }
                    }
                }
            } catch (error: Throwable) {
                // Any failure is only logged. Entries parsed before the failure are kept and
                // cached, so later lookups see a partial or empty catalogue.
                Log.e(TAG, "Could not load wake-name token catalogue", error)
            }
            cachedTokens = parsed
            return parsed
        }
    }
}
