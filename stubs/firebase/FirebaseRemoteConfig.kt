// Stand-in for the Firebase Remote Config client (firebase-config is not served at the API this app calls).
// Its server is a file: a JSON object of key to value, named by the system property firebase.remoteconfig
// (default stubs/remote-config.json).
package com.google.firebase.remoteconfig

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.File

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private val defaults = HashMap<String, String>()
    private var last: Map<String, String>? = null
    private var lastAt = 0L
    private var active = emptyMap<String, String>()

    /** Reads a defaultsMap resource: entries of key and value. */
    fun setDefaults(resourceId: Int) {
        val xml = app.applicationContext.resources.getXml(resourceId)
        var key = ""
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG) continue
            if (xml.name == "key") key = xml.nextText()
            if (xml.name == "value") defaults[key] = xml.nextText()
        }
    }

    /** Completes later on the main thread; within cacheSeconds of the last successful fetch it reuses that one. */
    fun fetch(cacheSeconds: Long): Task<Void> {
        val result = TaskCompletionSource<Void>()
        Handler(Looper.getMainLooper()).post {
            try {
                val now = System.currentTimeMillis()
                if (last == null || now - lastAt >= cacheSeconds * 1000) {
                    val json = JSONObject(File(System.getProperty("firebase.remoteconfig", "stubs/remote-config.json")).readText())
                    last = json.keys().asSequence().associateWith { json.get(it).toString() }
                    lastAt = now
                }
                result.setResult(null)
            } catch (e: Exception) {
                result.setException(e)
            }
        }
        return result.task
    }

    fun activateFetched(): Boolean {
        val fetched = last
        if (fetched == null || fetched === active) return false
        active = fetched
        return true
    }

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    fun getLong(key: String) = getString(key).toLongOrNull() ?: 0L

    fun getBoolean(key: String) = getString(key).equals("true", ignoreCase = true)

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            if (instance?.app !== app) instance = FirebaseRemoteConfig(app)
            return instance!!
        }
    }
}
