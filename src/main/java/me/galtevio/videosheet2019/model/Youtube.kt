/*
 * Resolves a video link to a playable stream URL off the main thread. get stores the listener and
 * starts the task; doInBackground prefers an HLS manifest, else fills listvideo from the format
 * entries and picks the highest resolution, falling back to the original url on non-YouTube links
 * or errors; onPostExecute passes both to the listener.
 */
package me.galtevio.videosheet2019.model

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import org.json.JSONObject
import java.net.URL

class Youtube(val url: String) : AsyncTask<Void, Void, String>() {
    var listener: YoutubeResult? = null
    var listvideo = arrayListOf<VideoQuality>()
    /**
     * An AsyncTask runs only once, so each Youtube instance serves a single get call.
     */
    fun get(listener: YoutubeResult) {
        this.listener = listener
        this.execute()
    }

    override fun doInBackground(vararg p0: Void?): String {
        if (!url.contains("youtu")) {
            return url
        }
        val videoId = Uri.parse(url).getQueryParameter("v")
        var infoUrl = "https://www.youtube.com/get_video_info?video_id="
        // Without a v parameter, the short-link prefix is stripped so the rest of the url serves
        // as the id.
        infoUrl += videoId ?: url.replace("https://youtu.be/", "")
        try {
            val response = URL(infoUrl).readBytes().toString(Charsets.UTF_8)
            // The response is form-encoded, so parse it as the query of a dummy URL
            val playerResponse = Uri.parse("http://google.com/?$response").getQueryParameter("player_response")
            Log.d("yt_ur", playerResponse)
            val js = JSONObject(playerResponse).getJSONObject("streamingData")
            if (js.has("hlsManifestUrl")) {
                return js.getString("hlsManifestUrl")
            }
            val ary = js.getJSONArray("formats")
            for (i in 0 until ary.length()) {
                val ja = ary.getJSONObject(i)
                listvideo.add(
                    VideoQuality(
                        ja.getString("qualityLabel"),
                        ja.getString("url")
                    )
                )
            }
            if (listvideo.size > 1)
                // Labels compare by the number before "p", so "1080p" sorts before "720p".
                listvideo.sortByDescending { it.q.substringBefore("p").toIntOrNull() ?: 0 }
            // An empty formats array makes this index throw, which the catch turns into returning
            // url.
            return listvideo[0].url

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return url
    }

    interface YoutubeResult {
        fun onYoutubeResult(url: String, list: ArrayList<VideoQuality>)
    }

    override fun onPostExecute(result: String) {
        super.onPostExecute(result)
        Log.d("YT_URL", result)
        listener?.onYoutubeResult(result, listvideo)
    }
}
