/*
 * Lists an artist's tracks as numbered rows, each with a preview play/pause button and a popup
 * menu of outside actions. Only one row plays at a time: viewLast and positionLast remember the
 * playing row, and CreatePlayer stops that row through RemoveMediaPlayer before marking the new
 * one. Audio is handled only when the context is an ArtistProfile, through its playPreview and
 * stopPreview. The adapter itself only switches icons, colours, the progress bar and each Song's
 * isPlaying flag. The menu opens a Spotify track link or a YouTube search, or shares a text built
 * from the song.
 */
package com.obtetec.recognizer.Class

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.ArtistProfile
import java.util.ArrayList

class AdapterSong(private val context: Context, private val list: ArrayList<Song>) : RecyclerView.Adapter<AdapterSong.ViewHolder>() {
    /**
     * Holds the row last passed to CreatePlayer and its position. It is null until the first play,
     * and RemoveMediaPlayer does not reset it, so a later play calls RemoveMediaPlayer on that row
     * again.
     */
    private var viewLast: ViewHolder? = null
    private var positionLast = 0



    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.tracks_list, viewGroup, false)
        return ViewHolder(v)
    }




    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        viewHolder.songPicture.load(list[position].photoUrl)
        // Row numbers are one-based, so position 0 shows "1".
        viewHolder.txRow.text = "${position + 1}"
        viewHolder.txTitle.text=list[position].songName
        viewHolder.txArtist.text=list[position].author
        // Hides the button when the preview URL is null, empty or a single character. INVISIBLE
        // keeps the button's space in the layout. The null test comes first, so the !! is reached
        // only with a non-null value.
        if (list[position].preview_url == null || list[position].preview_url == "" || list[position].preview_url!!.length <= 1) {
            viewHolder.playPause.visibility = View.INVISIBLE
        } else {
            viewHolder.playPause.visibility = View.VISIBLE
        }

        // Decides by the song's isPlaying flag rather than by the icon, so each tap alternates
        // between starting and stopping the preview.
        viewHolder.playPause.setOnClickListener {
            if (!list[position].isPlaying) {
                CreatePlayer(viewHolder, position)
            } else {
                RemoveMediaPlayer(viewHolder, position)
            }
        }
        viewHolder.dotsOption.setOnClickListener {


            // Wraps the context so the popup takes the app bar overlay theme instead of the
            // context's own theme.
            val wrapper: Context = ContextThemeWrapper(context, R.style.AppTheme_AppBarOverlay)
            val popup = PopupMenu(wrapper, it)

            popup.menuInflater.inflate(R.menu.dots_artist, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.listen_on_spotify -> {
                        // NEW_TASK is added because the start goes through the application
                        // context.
                        val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/track/" + list[position].spotifyID))
                        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.applicationContext.startActivity(appIntent)

                        true
                    }

                    R.id.searchOnYoutube -> {
                        try {
                            val song = list[position]
                            // Uri.encode escapes the query, so a space becomes %20; for example,
                            // "A B" is sent as "A%20B".
                            val searchQuery = "${song.author} ${song.songName}"
                            val encodedQuery = Uri.encode(searchQuery)

                            // Intentar abrir en la app de YouTube primero
                            val youtubeIntent = Intent(Intent.ACTION_VIEW).apply {
                                // setPackage limits the intent to the YouTube app. If that app is
                                // missing, startActivity throws ActivityNotFoundException, and the
                                // inner catch opens the same search URL with no package set.
                                setPackage("com.google.android.youtube")
                                data = Uri.parse("https://www.youtube.com/results?search_query=$encodedQuery")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                            }

                            // Si la app de YouTube no está disponible, abrir en el navegador
                            try {
                                context.applicationContext.startActivity(youtubeIntent)
                            } catch (e: ActivityNotFoundException) {
                                val browserIntent = Intent(Intent.ACTION_VIEW)
                                browserIntent.data = Uri.parse("https://www.youtube.com/results?search_query=$encodedQuery")
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.applicationContext.startActivity(browserIntent)
                            }

                            // Log para debugging
                            Log.d("AdapterSong", "Searching YouTube for: $searchQuery")

                        } catch (e: Exception) {
                            // Any other failure ends here, including a failure of the browser
                            // fallback. It is logged and a short toast is shown, and the click
                            // still counts as handled.
                            Log.e("AdapterSong", "Error launching YouTube search", e)
                            Toast.makeText(context, "Could not open YouTube search", Toast.LENGTH_SHORT).show()
                        }
                        true
                    }

                    R.id.share -> {
                        val spotifyLink: Uri = Uri.parse("https://open.spotify.com/track/" + list[position].spotifyID)
                        val appLink: Uri = Uri.parse("https://app-site.example")
                        val songName = list[position].songName
                        val artist = list[position].author
                        // The shared text places the app link, then "title · artist", then the
                        // Spotify track link, each on its own line.
                        val text = "Hi, I found that song using #Song Finder App \n" + appLink + " \n\n" + songName + " · " + artist + " \n" + spotifyLink

                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text)
                        // The chooser lets the user pick the target app, and it also needs
                        // NEW_TASK because it is started from the application context.
                        val openInChooser = Intent.createChooser(shareIntent, "Share")
                        openInChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.applicationContext.startActivity(openInChooser)
                        true

                    }

                    else -> false
                }
            }
            popup.show()

        }

    }




    /**
     * Stops whichever row played last, so only one preview runs at a time. It then disables clicks
     * on this row's button until RemoveMediaPlayer re-enables them. Finally it marks the row as
     * playing with the pause icon, amber text and a visible progress bar.
     */
    private fun CreatePlayer(viewHolder: ViewHolder, position: Int) {
        if (viewLast != null) RemoveMediaPlayer(viewLast!!, positionLast)

        viewLast = viewHolder
        positionLast = position

        viewHolder.playPause.isClickable = false
        viewHolder.txTitle.isSelected = true
        viewHolder.playPause.setImageResource(R.drawable.ic_fab_pause)
        viewHolder.txTitle.setTextColor(context.getColor(R.color.amber))
        viewHolder.txRow.setTextColor(context.getColor(R.color.amber))
        viewHolder.progressTrack.visibility = View.VISIBLE
        list[position].isPlaying = true

        // Starts audio only when the context is an ArtistProfile. That screen receives the holder,
        // this adapter, the preview URL and the position.
        if (context is ArtistProfile) {
            context.playPreview(viewHolder, this, list[position].preview_url, position)
        }
    }

    /**
     * Public method that returns a row to its idle state. It stops the preview, clears isPlaying,
     * hides the progress and seek bars, and restores the play icon, the colours and clickability.
     */
    fun RemoveMediaPlayer(viewHolder: ViewHolder, position: Int) {

        if (context is ArtistProfile) {
            context.stopPreview()
        }
        list[position].isPlaying = false
        viewHolder.progressTrack.visibility = View.GONE

        viewHolder.seek.visibility = View.GONE

        viewHolder.txTitle.isSelected = false
        viewHolder.playPause.setImageResource(R.drawable.ic_fab_play)
        viewHolder.txTitle.setTextColor(context.getColor(R.color.white))
        viewHolder.txRow.setTextColor(context.getColor(R.color.translucent_white))
        viewHolder.progressTrack.visibility = View.INVISIBLE

        viewHolder.playPause.isClickable = true
    }




    override fun getItemCount(): Int {
        return list.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var songPicture: ImageView = itemView.findViewById(R.id.songImage)
        @JvmField var playPause: ImageView = itemView.findViewById(R.id.play_stop_icon)
        var txRow: TextView = itemView.findViewById(R.id.rowNumber)
        var txTitle: TextView = itemView.findViewById(R.id.title)
        var txArtist: TextView = itemView.findViewById(R.id.artists)
        @JvmField var progressTrack:ProgressBar=itemView.findViewById(R.id.progressBar_tracks)
        @JvmField var seek:SeekBar=itemView.findViewById(R.id.seekProgr)
        var dotsOption:ImageView=itemView.findViewById(R.id.menu_track)
    }

}
