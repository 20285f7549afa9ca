/*
 * Hosts the app's single Compose screen and holds the state its tabs observe: account,
 * subscription, node list, tunnel readiness, split-tunnel settings and update progress. onCreate
 * restores values from the persistent store before the UI is set, then refreshes them from the
 * API. refreshNow and selectNode write the device config into the store, and startTunnel and
 * watchHandshake read it back to bring the tunnel up. The busy flag keeps user actions from
 * overlapping: togglePower, selectNode and the handshake watcher check it before touching the
 * tunnel. Background work runs in lifecycleScope, so traffic polling, refreshes and downloads end
 * with the activity.
 */
package ru.welteria.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welteria.vpn.data.Dbg
import ru.welteria.vpn.net.ApiError
import ru.welteria.vpn.net.Sub
import ru.welteria.vpn.net.UpdateRelease
import ru.welteria.vpn.net.VpnNode
import ru.welteria.vpn.net.humanError
import ru.welteria.vpn.ui.AppIcon
import ru.welteria.vpn.ui.Bs
import ru.welteria.vpn.ui.Cc
import ru.welteria.vpn.ui.Cp
import ru.welteria.vpn.ui.Gb
import ru.welteria.vpn.ui.InstalledApp
import ru.welteria.vpn.ui.Nc
import ru.welteria.vpn.ui.NfSound
import ru.welteria.vpn.ui.PixelTheme
import ru.welteria.vpn.ui.Sm
import ru.welteria.vpn.ui.ThemeConnect
import ru.welteria.vpn.ui.UpdateStage
import ru.welteria.vpn.ui.UpdateUi
import ru.welteria.vpn.ui.t
import ru.welteria.vpn.vpn.TunnelManager
import java.io.File

/**
 * Главный экран приложения: состояние VPN, списка нод и ключа живёт здесь.
 */
class MainActivity : ComponentActivity() {

    /**
     * Holds the release found by checkUpdate; startUpdate does nothing while this is null.
     */
    private var updateRelease: UpdateRelease? = null

    val SUPPORT_URL = "https://t.me/example_support"
    val BOT_URL = "https://t.me/example_vpn_bot"
    val CHANNEL_URL = "https://t.me/example_vpn_channel"

    // --- Состояние, наблюдаемое вкладками -------------------------------------------------

    var nick by mutableStateOf("")
        private set
    /**
     * Like nick above, these fields have private setters: the tabs only read them, and each
     * assignment triggers recomposition.
     */
    var sub by mutableStateOf<Sub?>(null)
        private set
    var nodeTitle by mutableStateOf("")
        private set
    var address by mutableStateOf("")
        private set
    var currentNodeId by mutableStateOf("")
        private set
    var nodes by mutableStateOf<List<VpnNode>>(emptyList())
        private set
    /**
     * ready mirrors whether refreshNow left a non-blank config in the store; busy blocks
     * overlapping tunnel actions.
     */
    var ready by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var loggedIn by mutableStateOf(false)
        private set

    /**
     * These are publicly writable so the UI can edit them. Connect calls take splitEnabled and
     * splitApplications from here, but the domains come from app.store.splitDomains, not from this
     * text field.
     */
    var splitEnabled by mutableStateOf(false)
    var splitDomains by mutableStateOf("")
    var splitApplications by mutableStateOf<Set<String>>(emptySet())
    var installedApps by mutableStateOf<List<InstalledApp>>(emptyList())
        private set

    /**
     * The update dialog state, written by checkUpdate and startUpdate as the stage moves from
     * offer through download, verify and install, or to failed.
     */
    var updateUi by mutableStateOf<UpdateUi?>(null)
    var updateOpen by mutableStateOf(false)
    var updateBannerHidden by mutableStateOf(false)

    // --- Регистрация согласия Android на VPN-туннель ---------------------------------------
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) startTunnel() else error = t("Без разрешения системы туннель не поднять")
    }

    // --- API/поток --------------------------------------------------------------------------
    val app: PixelApp get() = PixelApp.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Поднимаем сохранённое состояние.
        loggedIn = app.store.loggedIn
        // The nick shows only the first 11 characters of the stored key. A 20-character key
        // becomes its first 11 plus an ellipsis, and a missing or blank key leaves nick empty.
        val raw = app.store.key.orEmpty().take(11)
        nick = if (raw.isBlank()) "" else raw + "…"
        nodeTitle = app.store.nodeTitle.orEmpty()
        splitEnabled = app.store.splitEnabled
        splitDomains = app.store.splitDomains.joinToString(", ")
        splitApplications = app.store.splitApplications
        installedApps = installedApplications()

        // Тема и её переключатели — восстанавливаем сохранённое состояние.
        app.store.migrateThemes601()
        NfSound.restore()
        Bs.restore(this)
        Cp.restore()
        Sm.restore()
        Gb.restore()
        ThemeConnect.restore()
        Cc.restore()
        Nc.restore(this)

        setContent {
            PixelTheme {
                MainContent(this)
            }
        }

        askNotifications()
        if (loggedIn) {
            refresh()
            // При AutoConnect подключаемся сразу на входе.
            if (app.store.autoConnect) {
                // syncState runs first so a tunnel that is already up is not switched off, because
                // togglePower disconnects when it finds the tunnel connected.
                lifecycleScope.launch {
                    app.tunnel.syncState()
                    if (!app.tunnel.connected && !busy) togglePower()
                }
            }
        }
        // Traffic polling and the update check start whether or not the user is logged in.
        pollTraffic()
        checkUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Подтягиваем фактическое состояние туннеля.
        lifecycleScope.launch { app.tunnel.syncState() }
    }

    override fun onStop() {
        super.onStop()
        AppIcon.sync(this)
    }

    // region account ---------------------------------------------------------------------

    fun signIn(key: String) {
        // busy is cleared in finally, so a failed activation still unlocks the UI.
        busy = true
        error = null
        lifecycleScope.launch {
            try {
                sub = app.api.activateKey(key)
                // nick is built from the key held in the store after activation, not from the
                // argument.
                val fullKey = app.store.key.orEmpty()
                nick = fullKey.take(11) + "…"
                loggedIn = true
                refresh()
            } catch (e: Throwable) {
                error = humanError(e)
            } finally {
                busy = false
            }
        }
    }

    /** Выход: рвём туннель и забываем ключ, всё состояние устройства — обратно в пустое. */
    fun signOut() {
        // The tunnel is closed before the store forgets the account, and then every observed
        // account field is reset. Split-tunnel settings and the installed apps list are kept.
        lifecycleScope.launch {
            app.tunnel.disconnect()
            app.store.signOut()
            loggedIn = false
            sub = null
            ready = false
            address = ""
            nick = ""
            nodes = emptyList()
            currentNodeId = ""
            nodeTitle = ""
        }
    }
    // endregion

    // region devices & configs -----------------------------------------------------------

    fun refresh(force: Boolean = false) {
        // This fire-and-forget wrapper lets UI code trigger refreshNow without suspending.
        lifecycleScope.launch {
            refreshNow(force)
        }
    }

    private suspend fun refreshNow(force: Boolean = false) {
        loading = true
        // force also clears the previous error, both on screen and in the tunnel manager, before
        // fetching.
        if (force) {
            error = null
            app.tunnel.clearError()
        }
        try {
            sub = app.api.status()
            nodes = app.api.nodes()
            // The node to activate is chosen in this order: the one in memory, then the stored
            // one, then the first listed. For example, with memory "", stored "de1" and nodes
            // [nl1], "de1" is used. If all are blank, null is passed to activateDevice.
            if (currentNodeId.isBlank()) currentNodeId = app.store.nodeId.orEmpty()
            if (currentNodeId.isBlank()) currentNodeId = nodes.firstOrNull()?.id.orEmpty()
            val config = app.api
                .activateDevice(app.store.deviceId, TunnelManager.deviceName(), currentNodeId.ifBlank { null })
            // The config is persisted before the in-memory fields change, because startTunnel and
            // watchHandshake read it from the store. currentNodeId then takes the node the
            // response names.
            app.store.config = config.config
            app.store.nodeId = config.peer.node
            app.store.nodeTitle = config.nodeTitle
            address = config.peer.address
            currentNodeId = config.peer.node
            nodeTitle = config.nodeTitle
            ready = !app.store.config.isNullOrBlank()
        } catch (e: ApiError) {
            // Only these two codes mark the device not ready. Other failures show an error but
            // keep any earlier ready state and stored config.
            if (e.code == "inactive-subscription" || e.code == "nokey") ready = false
            error = humanError(e)
        } catch (e: Throwable) {
            error = humanError(e)
        } finally {
            loading = false
        }
    }

    fun selectNode(nodeId: String) {
        // Selecting the current node, or tapping while another action runs, is ignored.
        if (busy || nodeId == currentNodeId) return
        busy = true
        error = null
        lifecycleScope.launch {
            // Connection state and config are captured first so a failure can bring back the
            // previous tunnel.
            val wasOn = app.tunnel.connected
            val previousConfig = app.store.config
            try {
                // The tunnel is stopped before the new config is requested, and it is started
                // again with that config only if it was on.
                if (wasOn) app.tunnel.disconnect()
                val config = app.api.activateDevice(app.store.deviceId, TunnelManager.deviceName(), nodeId)
                app.store.config = config.config
                app.store.nodeId = config.peer.node
                app.store.nodeTitle = config.nodeTitle
                address = config.peer.address
                currentNodeId = config.peer.node
                nodeTitle = config.nodeTitle
                if (wasOn) app.tunnel.connect(config.config, splitEnabled, app.store.splitDomains, splitApplications)
            } catch (e: Throwable) {
                error = humanError(e)
                // On failure, the old config is written back and reconnected, but only if the
                // tunnel had been on and a config existed.
                if (wasOn && previousConfig != null) {
                    app.store.config = previousConfig
                    app.tunnel.connect(previousConfig, splitEnabled, app.store.splitDomains, splitApplications)
                }
            } finally {
                busy = false
            }
        }
    }
    // endregion

    // region tunnel ----------------------------------------------------------------------

    fun togglePower() {
        if (busy) return
        busy = true
        error = null
        lifecycleScope.launch {
            if (!app.tunnel.connected) {
                // needsPermission yields an intent while system VPN consent is missing, and the
                // consent callback calls startTunnel on approval. busy is released here because
                // the consent screen takes over. With no intent, startTunnel runs at once.
                app.tunnel.needsPermission()?.let {
                    vpnConsent.launch(it)
                    busy = false
                } ?: startTunnel()
            } else {
                app.tunnel.disconnect()
                busy = false
            }
        }
    }

    private fun startTunnel() {
        // busy is set again because this is also reached from the consent callback, after
        // togglePower has already cleared the flag.
        busy = true
        lifecycleScope.launch {
            // With no stored config, one refresh is tried. An error that refresh sets is kept in
            // preference to the generic message.
            if (app.store.config.isNullOrBlank()) runCatching { refreshNow() }
            val config = app.store.config
            if (config.isNullOrBlank()) {
                error = error ?: t("Конфиг ещё не получен")
                busy = false
                return@launch
            }
            app.tunnel.connect(config, splitEnabled, app.store.splitDomains, splitApplications)
            busy = false
            // The handshake watcher starts only when connect left the tunnel up.
            if (app.tunnel.connected) watchHandshake(config)
        }
    }

    /** Нет рукопожатия — значит конфиг мёртв, беру свежий и поднимаю туннель заново. */
    private fun watchHandshake(used: String) {
        lifecycleScope.launch {
            // This makes up to ten checks, one second apart, and the watch ends as soon as the
            // tunnel drops or a handshake no older than 180 000 ms appears. A handshake of 0
            // counts as none: at now = 1 000 000, hs = 900 000 ends the watch, while hs = 0 keeps
            // it going.
            repeat(10) {
                delay(1_000)
                if (!app.tunnel.connected) return@launch
                app.tunnel.refreshTraffic()
                val hs = app.tunnel.traffic.value.handshake
                if (hs > 0 && System.currentTimeMillis() - hs <= 180_000) return@launch
            }
            // After ten checks without a handshake, a fresh config is fetched. The tunnel is
            // rebuilt only if that config differs from the one in use and the tunnel neither
            // became busy nor disconnected meanwhile.
            if (!app.tunnel.connected || busy) return@launch
            Dbg.log("tunnel", "нет рукопожатия 10 с, прошу свежий конфиг")
            runCatching { refreshNow() }
            val fresh = app.store.config
            if (fresh.isNullOrBlank() || fresh == used || !app.tunnel.connected || busy) return@launch
            busy = true
            app.tunnel.disconnect()
            app.tunnel.connect(fresh, splitEnabled, app.store.splitDomains, splitApplications)
            busy = false
        }
    }
    // endregion

    // region split tunnel apps list ------------------------------------------------------

    private fun installedApplications(): List<InstalledApp> {
        // Android 13 and later take ApplicationInfoFlags; older versions use the int-flags
        // overload.
        val packages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstalledApplications(0)
        }
        // Only enabled apps holding INTERNET are listed, without this app itself; a blank label is
        // replaced by the package name. Labels sort case-insensitively (LabelComparator).
        return packages
            .filter { it.enabled && it.packageName != packageName }
            .filter { packageManager.checkPermission(Manifest.permission.INTERNET, it.packageName) == PackageManager.PERMISSION_GRANTED }
            .map { info ->
                InstalledApp(
                    label = info.loadLabel(packageManager).toString().ifBlank { info.packageName },
                    packageName = info.packageName,
                )
            }
            .distinctBy { it.packageName }
            .sortedWith(LabelComparator())
    }
    // endregion

    // region traffic polling -------------------------------------------------------------

    /** Опрашиваю трафик раз в ~2 с без блокировки UI. */
    private fun pollTraffic() {
        lifecycleScope.launch {
            // This runs for the life of the activity; lifecycleScope cancels the loop at delay
            // when the activity is destroyed.
            while (true) {
                app.tunnel.refreshTraffic()
                delay(2_000)
            }
        }
    }
    // endregion

    // region notifications ---------------------------------------------------------------

    private val notifyConsent = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* решение уважаем */ }

    /** На Android 13+ спрашиваю разрешение на уведомления. */
    private fun askNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // A denied request is not retried here, and the callback ignores the result.
        if (!granted) notifyConsent.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // endregion

    // region music -----------------------------------------------------------------------

    private var music: MediaPlayer? = null
    /** Туннель был поднят: только тогда при его падении играет звук выключения. */
    var upSeen = false

    /** Один трек за раз: новый заменяет прежний; при выключенном звуке молчим. */
    fun playMusic(res: Int, volume: Float = 1f) {
        // Any current track is stopped first, even when sound is off, so turning sound off also
        // silences what was already playing.
        stopMusic()
        if (!NfSound.on) return
        try {
            // create returns null if the resource cannot be prepared, and then nothing plays.
            val mp = MediaPlayer.create(applicationContext, res) ?: return
            mp.setVolume(volume, volume)
            // The identity check keeps an older player's completion from clearing a newer player
            // held in music.
            mp.setOnCompletionListener { if (music === it) music = null; runCatching { it.release() } }
            mp.start()
            music = mp
        } catch (_: Throwable) { /* ошибки воспроизведения игнорируются */ }
    }

    fun stopMusic() {
        // stop and release are wrapped so that a player in a state that rejects them does not
        // throw.
        music?.let { runCatching { it.stop(); it.release() } }
        music = null
    }
    // endregion

    // region update ----------------------------------------------------------------------

    private fun checkUpdate(): Job =
        lifecycleScope.launch {
            // Сначала обновляем канал обновлений.
            refreshChannel().join()
            // refreshChannel is joined first so that store.beta reflects the server channel before
            // check runs. A failure or a null result leaves no offer.
            val release = runCatching {
                app.updater.check("6.2.1", 57, app.store.key.orEmpty())
            }.getOrNull() ?: return@launch

            // beta is OR-ed: a beta release sets it, and a stable one never clears it here. Only
            // refreshChannel can reset it.
            app.store.beta = release.beta || app.store.beta
            updateRelease = release
            updateUi = UpdateUi(UpdateStage.OFFER, release.version, release.notes, 0L, release.sizeBytes, "", release.mandatory, release.beta)
            // A mandatory release skips the offer and starts downloading at once.
            if (release.mandatory) startUpdate()
        }

    /** Подтягивает канал обновлений (beta или стабильный) с сервера. */
    private fun refreshChannel(): Job =
        lifecycleScope.launch {
            // On failure, the stored channel is left as it was.
            runCatching { app.updater.history("6.2.1", app.store.key.orEmpty()) }
                .onSuccess { app.store.beta = it.channel == "beta" }
        }

    /** Скачиваю сборку, сверяю sha256 и отдаю APK системному установщику. */
    fun startUpdate() {
        // Without a release from checkUpdate, nothing happens.
        val release = updateRelease ?: return
        lifecycleScope.launch {
            updateUi = updateUi?.copy(stage = UpdateStage.DOWNLOAD, received = 0L, message = "")
            // The APK is saved to the app's external Downloads directory under the release's file
            // name.
            val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), release.fileName)
            try {
                // Progress falls back to release.sizeBytes when the download reports a total of 0
                // or less.
                app.updater.download(release, file) { done, total ->
                    updateUi = updateUi?.copy(received = done, total = if (total > 0L) total else release.sizeBytes)
                }
                updateUi = updateUi?.copy(stage = UpdateStage.VERIFY)
                // A checksum mismatch deletes the file and is reported through the same catch as
                // download errors.
                if (!app.updater.verify(file, release.sha256)) {
                    file.delete()
                    throw IllegalStateException(t("Контрольная сумма не совпала"))
                }
                updateUi = updateUi?.copy(stage = UpdateStage.INSTALL)
                // The authority must match a FileProvider declared with the .updates suffix, and
                // the read-URI grant lets the system installer open the file.
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.updates", file)
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (e: Exception) {
                Dbg.error("update", e)
                // The stage becomes FAILED with the readable message, while the version and sizes
                // already in updateUi stay as they were.
                updateUi = updateUi?.copy(stage = UpdateStage.FAILED, message = humanError(e))
            }
        }
    }
    // endregion
}
