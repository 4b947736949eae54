/*
 * Plays the recording whose path comes in the intent by building a small HTML page with a
 * full-screen video element and loading it into a WebView. File access and JavaScript are enabled,
 * and autoplay does not wait for a user gesture, so playback starts on open. The system bars are
 * hidden in sticky immersive mode, and the WebView is destroyed with the activity.
 */
package cz.dorvezo.softphone.chime

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.app.BaseActivity
import cz.dorvezo.gui.softphone.R

class RecordingPlaybackActivity : BaseActivity() {
	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.player_activity)
		val playerView = findViewById<WebView>(R.id.player_view)
		playerView.settings.allowFileAccess = true
		playerView.settings.javaScriptEnabled = true
		playerView.settings.mediaPlaybackRequiresUserGesture = false
		val url = intent.getStringExtra("recording_path")
		val adjustedUrl = if (url != null && url.startsWith("file://")) url else "file://$url"
		// the path is placed in an HTML attribute, so it is escaped first
		val html = "<!DOCTYPE html><html><body style=\"background-color: #000;\"><video width=\"100%\" height=\"100%\" style=\"background-color: #000; left:0, top: 0; right: 0; bottom: 0; position: fixed; overflow: hidden;\" src=\"" +
			TextUtils.htmlEncode(adjustedUrl) + "\" controls autobuffer autoplay></video></body></html>"
		playerView.loadDataWithBaseURL(null, html, null, "UTF-8", null)
		window.navigationBarColor = AndroidUtil.getColor(R.color.chime_home_bg_color)
		window.decorView.systemUiVisibility = (
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_FULLSCREEN
					or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			)
	}

	/**
	 * Gives the status bar the same color as the navigation bar set in onCreate.
	 */
	override fun onThemed() {
		setStatusBarColor(AndroidUtil.getColor(R.color.chime_home_bg_color))
	}

	override fun onDestroy() {
		super.onDestroy()
		// The view is looked up again after super.onDestroy and destroyed to release its
		// resources.
		findViewById<WebView>(R.id.player_view).destroy()
	}
}
