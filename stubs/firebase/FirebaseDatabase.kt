// Stand-in for the Firebase Realtime Database client (firebase-database is not served). Its server is a file:
// the JSON tree named by the system property firebase.database (default stubs/database.json).
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File

class FirebaseDatabase private constructor() {
    fun getReference(path: String) = DatabaseReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseDatabase()
    }
}

class DatabaseReference(path: String) {
    private val parts = path.split('/').filter { it.isNotEmpty() }

    /** Calls the listener later on the main thread with the node at path, or onCancelled when the file can't be read. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post {
            val snapshot = try {
                var node = JSONTokener(File(System.getProperty("firebase.database", "stubs/database.json")).readText()).nextValue()
                for (part in parts) node = (node as? JSONObject)?.opt(part)
                DataSnapshot(parts.lastOrNull(), node)
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError(e.toString()))
                return@post
            }
            listener.onDataChange(snapshot)
        }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)

class DataSnapshot(val key: String?, private val value: Any?) {
    /** In Firebase's key order: keys that are whole numbers first, by value, then the rest by text. */
    val children: Iterable<DataSnapshot>
        get() {
            if (value !is JSONObject) return emptyList()
            return value.keys().asSequence()
                .sortedWith(compareBy({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it }))
                .map { DataSnapshot(it, value.get(it)) }.toList()
        }

    /** Makes the object with its no-argument constructor and sets each member through the setter of its name. */
    fun <T> getValue(type: Class<T>): T? {
        if (value !is JSONObject) return null
        val result = type.newInstance()
        for (name in value.keys()) {
            type.methods.find { it.name.equals("set$name", ignoreCase = true) && it.parameterTypes.size == 1 }
                ?.invoke(result, value.get(name))
        }
        return result
    }
}
