package ru.welteria.vpn

import android.app.Application
import android.content.Context

import ru.welteria.vpn.data.Store
import ru.welteria.vpn.net.Api
import ru.welteria.vpn.net.Updater
import ru.welteria.vpn.ui.I18n
import ru.welteria.vpn.vpn.TunnelManager

class PixelApp : Application() {

    lateinit var store: Store
        private set
    lateinit var api: Api
        private set
    lateinit var tunnel: TunnelManager
        private set
    lateinit var updater: Updater
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so code reached from the constructors below can use instance.
        instance = this
        // Store must exist first: the language, Api and later steps read from it.
        store = Store(this)

        // The saved language is normalized before I18n uses it.
        store.lang.let { I18n.lang = I18n.normalize(it) }

        // The panel (and update) address can be pointed elsewhere with -Dpanel.url, e.g. a local
        // stand-in for the start command and the tests.
        val base = System.getProperty("panel.url")?.takeIf { it.isNotEmpty() } ?: "https://vpn-panel.example"
        api = Api(base, store)
        tunnel = TunnelManager(this)
        updater = Updater(base)

        // Keep the existing handler so the crash still reaches it after the theme reset.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // Reset the "cicada" theme so a crash caused by it does not repeat on next launch
            runCatching {
                val sp = getSharedPreferences("pixelvpn", Context.MODE_PRIVATE)
                if (sp.getString("theme", "") == "cicada")
                    // commit, not apply: the write has to finish before the process dies.
                    sp.edit().putString("theme", "").commit()
            }
            prev?.uncaughtException(t, e)
        }
    }

    companion object {
        /**
         * Valid only after onCreate has run; earlier reads throw.
         */
        lateinit var instance: PixelApp
            private set
    }
}
