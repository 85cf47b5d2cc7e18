/*
 * Pairs a quality label, such as 720p, with its stream URL.
 */
package me.galtevio.videosheet2019.model

data class VideoQuality(
    var q: String,
    var url: String
)
