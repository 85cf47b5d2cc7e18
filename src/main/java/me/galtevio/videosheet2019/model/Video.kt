/*
 * Holds one video entry and can derive its image from a YouTube link.
 */
package me.galtevio.videosheet2019.model

import android.net.Uri

class Video {
	var title:String = ""
	var video:String = ""
	var image:String = ""
	var time:String = ""
	
	/**
	 * Takes the id from the v query parameter or from the short link's path; any other link leaves
	 * image unchanged.
	 */
	fun setYoutubeThumbnail(){
		var id = ""
		if (video.startsWith("https://www.youtube.com/"))
			id = Uri.parse(video).getQueryParameter("v") ?: ""
		
		if (video.startsWith("https://youtu.be/"))
			id = video.replace("https://youtu.be/","")
		
		if (0<id.length)
			image = "https://img.youtube.com/vi/${id}/hqdefault.jpg"
	}
}
