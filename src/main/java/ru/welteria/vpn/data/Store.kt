package ru.welteria.vpn.data

import android.content.Context
import java.util.UUID

/**
 * What the client remembers between launches.
 */
class Store(context: Context) {

    private val prefs = context.getSharedPreferences("pixelvpn", Context.MODE_PRIVATE)

    // ---- Identity -----------------------------------------------------------
    var key: String?
        get() = prefs.getString(KEY_KEY, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_KEY) else putString(KEY_KEY, v) }.apply()

    /** Generated once on first read, then kept. */
    val deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }

    // ---- The last tunnel we were given ---------------------------------------
    var nodeId: String?
        get() = prefs.getString(KEY_NODE_ID, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_NODE_ID) else putString(KEY_NODE_ID, v) }.apply()

    var peerId: String?
        get() = prefs.getString(KEY_PEER, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_PEER) else putString(KEY_PEER, v) }.apply()

    /** The cached tunnel config. */
    var config: String?
        get() = prefs.getString(KEY_CONFIG, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_CONFIG) else putString(KEY_CONFIG, v) }.apply()

    var configRevision: String?
        get() = prefs.getString(KEY_CONFIG_REVISION, null)
        set(v) = prefs.edit().apply { if (v == null) remove(KEY_CONFIG_REVISION) else putString(KEY_CONFIG_REVISION, v) }.apply()

    /**
     * Unlike its neighbours, this setter passes null straight to putString, which removes the key
     * the same way.
     */
    var nodeTitle: String?
        get() = prefs.getString(KEY_NODE, null)
        set(v) = prefs.edit().putString(KEY_NODE, v).apply()

    // ---- User preferences ----------------------------------------------------
    var beta: Boolean
        get() = prefs.getBoolean("beta", false)
        set(value) = prefs.edit().putBoolean("beta", value).apply()

    var advanced: Boolean
        get() = prefs.getBoolean(KEY_ADVANCED, false)
        set(v) = prefs.edit().putBoolean(KEY_ADVANCED, v).apply()

    var splitEnabled: Boolean
        get() = prefs.getBoolean(KEY_SPLIT_ENABLED, false)
        set(v) = prefs.edit().putBoolean(KEY_SPLIT_ENABLED, v).apply()

    /**
     * Copied on read and on write, so the caller's set and the stored one stay separate.
     */
    var splitDomains: Set<String>
        get() = prefs.getStringSet(KEY_SPLIT_DOMAINS, emptySet())?.toSet().orEmpty()
        set(v) = prefs.edit().putStringSet(KEY_SPLIT_DOMAINS, v.toSet()).apply()

    var splitApplications: Set<String>
        get() = prefs.getStringSet(KEY_SPLIT_APPS, emptySet())?.toSet().orEmpty()
        set(v) = prefs.edit().putStringSet(KEY_SPLIT_APPS, v.toSet()).apply()

    var favorites: Set<String>
        get() = prefs.getStringSet(KEY_FAVORITES, emptySet())?.toSet().orEmpty()
        set(v) = prefs.edit().putStringSet(KEY_FAVORITES, v.toSet()).apply()

    /**
     * Kept as one '|'-joined string so order survives: ["a", "b"] is saved as "a|b". An entry
     * containing '|' reads back as two, and blank pieces are dropped, so "" gives an empty list.
     */
    var recents: List<String>
        get() = (prefs.getString(KEY_RECENTS, "") ?: "").split('|').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString(KEY_RECENTS, v.joinToString("|")).apply()

    /**
     * A missing or a blank saved value both read as "ru".
     */
    var lang: String
        get() = prefs.getString(KEY_LANG, "ru")?.takeIf { it.isNotBlank() } ?: "ru"
        set(v) = prefs.edit().putString(KEY_LANG, v).apply()

    /** The visual theme id; blank when none is saved. */
    var theme: String
        get() = prefs.getString(KEY_THEME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_THEME, v).apply()

    /**
     * One-shot migration: a blank saved theme, or a saved theme, icon or name
     * choice pointing at the removed "warhammer" or "ultra" themes, falls back
     * to the default. Fresh installs also start with sound off and the sound
     * question not yet asked.
     */
    fun migrateThemes601() {
        // Runs once; the flag is written in the same apply as the changes below. After signOut the
        // flag is gone, so this runs again.
        if (prefs.getBoolean(KEY_THEMES_601, false)) return
        // No saved key, device id, theme or language means a fresh install.
        val dead = setOf("warhammer", "ultra")
        // Checked before any edit. Reading deviceId stores an id, so any earlier read of it, or a
        // kept id after signOut, makes this not fresh.
        val fresh = !prefs.contains(KEY_KEY) && !prefs.contains(KEY_DEVICE_ID) &&
            !prefs.contains(KEY_THEME) && !prefs.contains(KEY_LANG)
        prefs.edit().apply {
            if (fresh) {
                // soundMaster and soundAsked default to true, so existing installs keep sound on
                // and are not asked; only fresh ones get false.
                putBoolean(KEY_SOUND_MASTER, false)
                putBoolean(KEY_SOUND_ASKED, false)
            }
            // theme reads the saved value, not this pending edit; blank or removed themes become
            // "cicada".
            if (theme.isBlank() || theme in dead) {
                putString(KEY_THEME, "cicada")
            }
            // A blank choice means none.
            if (iconChoice in dead) putString("icon_choice", "")
            if (nameChoice in dead) putString("name_choice", "")
            putBoolean(KEY_THEMES_601, true)
            apply()
        }
    }

    /** The master sound switch. */
    var soundMaster: Boolean
        get() = prefs.getBoolean(KEY_SOUND_MASTER, true)
        set(v) = prefs.edit().putBoolean(KEY_SOUND_MASTER, v).apply()

    /** Whether the sound question has been asked; migrateThemes601 resets it
     *  to false on fresh installs. */
    var soundAsked: Boolean
        get() = prefs.getBoolean(KEY_SOUND_ASKED, true)
        set(v) = prefs.edit().putBoolean(KEY_SOUND_ASKED, v).apply()

    /** Beep on connect, with its own volume. */
    var bsConnect: Boolean
        get() = prefs.getBoolean(KEY_BS_CONNECT, true)
        set(v) = prefs.edit().putBoolean(KEY_BS_CONNECT, v).apply()

    /**
     * Clamped on write only: saving 1.3 stores 1.0, saving -0.2 stores 0.0.
     */
    var bsConnectVolume: Float
        get() = prefs.getFloat(KEY_BS_CONNECT_VOLUME, 0.8f)
        set(v) = prefs.edit().putFloat(KEY_BS_CONNECT_VOLUME, v.coerceIn(0f, 1f)).apply()

    /** Per-theme connect sound switch and volume. */
    fun connectOn(theme: String): Boolean =
        prefs.getBoolean("connect_on_$theme", true)
    /**
     * Keys are built from the theme id, e.g. "connect_on_cicada", so each theme keeps its own
     * setting; unset themes read as on at 0.8.
     */
    fun setConnectOn(theme: String, value: Boolean) =
        prefs.edit().putBoolean("connect_on_$theme", value).apply()
    fun connectVolume(theme: String): Float =
        prefs.getFloat("connect_volume_$theme", 0.8f)
    fun setConnectVolume(theme: String, value: Float) =
        prefs.edit().putFloat("connect_volume_$theme", value.coerceIn(0f, 1f)).apply()

    /** Sound and music switches, each with its own volume. */
    var ccSound: Boolean
        get() = prefs.getBoolean("cc_sound", true)
        set(v) = prefs.edit().putBoolean("cc_sound", v).apply()
    var ccVolume: Float
        get() = prefs.getFloat("cc_sound_volume", 0.8f)
        set(v) = prefs.edit().putFloat("cc_sound_volume", v.coerceIn(0f, 1f)).apply()
    var ccMusic: Boolean
        get() = prefs.getBoolean("cc_music", true)
        set(v) = prefs.edit().putBoolean("cc_music", v).apply()
    var ccMusicVolume: Float
        get() = prefs.getFloat("cc_music_volume", 0.35f)
        set(v) = prefs.edit().putFloat("cc_music_volume", v.coerceIn(0f, 1f)).apply()

    /** The chosen icon; blank for none. */
    var iconChoice: String
        get() = prefs.getString("icon_choice", "") ?: ""
        set(v) = prefs.edit().putString("icon_choice", v).apply()

    /** The chosen name; blank for none. */
    var nameChoice: String
        get() = prefs.getString("name_choice", "") ?: ""
        set(v) = prefs.edit().putString("name_choice", v).apply()

    /** Which launcher alias is enabled; blank for the default. */
    var iconAlias: String
        get() = prefs.getString("icon_alias", "") ?: ""
        set(v) = prefs.edit().putString("icon_alias", v).apply()

    /** The best score so far. */
    var ccBest: Long
        get() = prefs.getLong("cc_best", 0L)
        set(v) = prefs.edit().putLong("cc_best", v).apply()

    /** Ambient switch and its volume. */
    var ambient: Boolean
        get() = prefs.getBoolean(KEY_AMBIENT, true)
        set(v) = prefs.edit().putBoolean(KEY_AMBIENT, v).apply()
    var ambientVolume: Float
        get() = prefs.getFloat(KEY_AMBIENT_VOLUME, 0.55f)
        set(v) = prefs.edit().putFloat(KEY_AMBIENT_VOLUME, v.coerceIn(0f, 1f)).apply()
    /** Whether to connect automatically. */
    var autoConnect: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, false)
        set(v) = prefs.edit().putBoolean(KEY_AUTO_CONNECT, v).apply()

    /**
     * An empty key counts as signed out, same as none.
     */
    val loggedIn: Boolean get() = !key.isNullOrEmpty()

    /**
     * Wipes every other setting, including the migration flag, theme and sound choices. Reading
     * deviceId first generates one if none is saved, so an id always survives.
     */
    fun signOut() {
        // The device id and language survive sign-out.
        val keptDeviceId = deviceId
        val keptLang = lang
        // clear() in an edit is applied before the puts, whatever the call order, so the two kept
        // values are not wiped.
        prefs.edit().clear().putString(KEY_DEVICE_ID, keptDeviceId).putString(KEY_LANG, keptLang).apply()
    }

    /**
     * These strings are the names in the prefs file; renaming one loses the value saved under the
     * old name. Some keys are written as literals in the members instead.
     */
    private companion object {
        const val KEY_KEY = "access_key"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_NODE_ID = "node_id"
        const val KEY_PEER = "peer"
        const val KEY_CONFIG = "config"
        const val KEY_CONFIG_REVISION = "config_revision"
        const val KEY_NODE = "node"
        const val KEY_ADVANCED = "advanced_mode"
        const val KEY_SPLIT_ENABLED = "split_enabled"
        const val KEY_SPLIT_DOMAINS = "split_domains"
        const val KEY_SPLIT_APPS = "split_apps"
        const val KEY_FAVORITES = "favorites"
        const val KEY_RECENTS = "recents"
        const val KEY_LANG = "lang"
        const val KEY_THEME = "theme"
        const val KEY_AMBIENT = "ambient"
        const val KEY_AMBIENT_VOLUME = "ambient_volume"
        const val KEY_SOUND_MASTER = "sound_master"
        const val KEY_SOUND_ASKED = "sound_asked"
        const val KEY_THEMES_601 = "themes_601"
        const val KEY_BS_CONNECT = "bs_connect"
        const val KEY_BS_CONNECT_VOLUME = "bs_connect_volume"
        const val KEY_AUTO_CONNECT = "auto_connect"
    }
}
