/*
 * Shows the saved history of found songs as RecyclerView rows and opens the Finded screen for a
 * tapped row. Each bind fills one row with the entry's cover image, title, artist and a relative
 * time. It also builds an Intent carrying that entry's identifiers as extras. The ad component
 * injected through Koin is asked to reload an interstitial on every bind. A tap shows that ad
 * first and starts Finded only from the ad call's completion callback.
 */
package com.obtetec.recognizer.Class

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.obtetec.recognizer.Constructors.History
import com.obtetec.recognizer.Helpers.TimeAgo
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.Finded
import java.util.ArrayList
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Reads the caller's list directly, so rows change only after the caller notifies the adapter. The
 * Activity supplies the animations and is handed to the ad calls.
 */
class AdapterHistory(private val activity: Activity, private val list: ArrayList<History>) : RecyclerView.Adapter<AdapterHistory.ViewHolder>(),KoinComponent {
    /**
     * Resolved lazily by Koin on first access, which is the first bind.
     */
    private val mainDic:DIComponent by inject()
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.list_history_items, viewGroup, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Runs on every bind, so rows that scroll back into view animate again.
        viewHolder.itemView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.enter_anim))
        mainDic.admobInterstitialAds.loadAgainInterstitialAd(activity)
        val timeAgo:TimeAgo=TimeAgo()


            viewHolder.songImage.load(list[position].urlPhoto)

        viewHolder.txSongName.text = list[position].title
        viewHolder.txSongArtists.text = list[position].artist
        viewHolder.txDate.text=timeAgo.covertTimeToText(list[position].findDate)

        // Built at bind time, so it carries the values the entry held then. The "Already" extra is
        // true for every history row.
        val i = Intent(activity.applicationContext, Finded::class.java)
            i.putExtra("Already", true)
            i.putExtra("ISCR", list[position].iscr)
            i.putExtra("TITLE", list[position].title)
            i.putExtra("ARTIST", list[position].artist)
            i.putExtra("Spotify_ID", list[position].spotify_id)
            i.putExtra("Deezer_ID", list[position].deezer_id)
            i.putExtra("Youtube_ID", list[position].youtube_id)
            i.putExtra("APPLEMUSICURL", list[position].apple_music)
            i.putExtra("APPLEARTWORKURL", list[position].urlPhoto)

        viewHolder.itemView.setOnClickListener {
            mainDic.admobInterstitialAds.showAndLoadInterstitialAd(activity){
                // NEW_TASK is needed because the screen is started from the application context
                // rather than from an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.applicationContext.startActivity(i)
            }
        }
    }


    override fun getItemCount(): Int = list.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var songImage: ImageView = itemView.findViewById(R.id.imageList)
        var txSongName: TextView = itemView.findViewById(R.id.textSongName)
        var txSongArtists:TextView=itemView.findViewById(R.id.textSongArtist)

        var txDate:TextView=itemView.findViewById(R.id.txtTrackedTime)

    }
}
