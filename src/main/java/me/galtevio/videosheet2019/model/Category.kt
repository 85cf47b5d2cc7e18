/*
 * Pairs a title with its list of videos.
 */
package me.galtevio.videosheet2019.model

import java.util.ArrayList

data class Category(var title:String,
				    var video:ArrayList<Video>)
