/*
 * Feeds a list of Video items to a RecyclerView and picks one of two row layouts by whether a
 * video has an image URL. The image is loaded with Picasso, and a tapped row's video is passed to
 * the optional onClickVideo callback.
 */
package me.galtevio.videosheet2019.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.ArrayList

import me.galtevio.videosheet2019.R
import me.galtevio.videosheet2019.model.Video

class VideoAdapter(var list: ArrayList<Video>) : RecyclerView.Adapter<VideoAdapter.VHolder>() {
	var onClickVideo:OnClickVideo? = null
	interface OnClickVideo{
		fun onClickVideo(video:Video)
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHolder {
		val view = LayoutInflater.from(parent.context).inflate(
			if (viewType == 0) R.layout.row_video else R.layout.row_video2, parent, false
		)
		return VHolder(view)
	}
	
	override fun getItemCount(): Int { return list.size }
	
	/**
	 * Returns type 1 (row_video2) when an image URL is present and 0 (row_video) otherwise;
	 * onCreateViewHolder depends on exactly these two values.
	 */
	override fun getItemViewType(position: Int): Int {
		if (list.get(position).image.length>0) return 1
		return 0
	}
	
	override fun onBindViewHolder(holder: VHolder, position: Int) {
		val video = list.get(position)
		holder.title.text = video.title
		holder.time.text = video.time
		if (0<video.image.length)
			Picasso.get().load(video.image).placeholder(R.drawable.placeholder).into(holder.image)
		else
			holder.image.setImageResource(R.drawable.placeholder)
		// The listener is rebuilt on each bind so it captures this position's video. onClickVideo
		// is read at tap time, so a callback set after binding still fires, and a null one makes
		// the tap do nothing.
		holder.itemView.setOnClickListener(object : View.OnClickListener{
			override fun onClick(view: View?) {
				if (onClickVideo!=null){
					onClickVideo!!.onClickVideo(video)
				}
			}
		})
	}
	
	
	class VHolder(v: View) : RecyclerView.ViewHolder(v) {
		var title = v.findViewById<TextView>(R.id.video_title)
		var time = v.findViewById<TextView>(R.id.video_time)
		val image = v.findViewById<ImageView>(R.id.video_image)
	}
}
