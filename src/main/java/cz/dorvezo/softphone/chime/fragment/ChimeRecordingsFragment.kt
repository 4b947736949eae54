/*
 * Lists recordings page by page through ChimeRowsAdapter, which is fed by onRecordingsLoaded.
 * Tapping a row downloads that recording into the cache directory while a progress text counts
 * percent. When the download finishes, the fragment opens RecordingPlaybackActivity with the file
 * path. The adapter and progress references are cleared with the view, so later callbacks skip the
 * UI.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.chime.RecordingPlaybackActivity
import cz.dorvezo.softphone.chime.data.ChimeRecording
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeRecordingsFragmentPresenter
import cz.dorvezo.util.ToastUtil
import java.io.File

/** The recordings tab: recordings page by page; choosing one downloads it and plays it. */
class ChimeRecordingsFragment : Fragment(R.layout.chime_recordings_fragment), ChimeRecordingsFragmentPresenter.RecordingsListener {
    private val presenter = ChimeRecordingsFragmentPresenter()
    private var adapter: ChimeRowsAdapter? = null
    private var progress: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progress = view.findViewById(R.id.chime_recordings_progress)
        // The position indexes the presenter's collection, which relies on rows being built in the
        // same order.
        adapter = ChimeRowsAdapter(view.findViewById(R.id.chime_recordings_list), presenter::loadNextPage) { position ->
            download(presenter.recordingCollection.elementAt(position))
        }
        presenter.registerListener(this)
        presenter.reset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.unregisterListener(this)
        adapter = null
        // Nulled so a download still running updates no views.
        progress = null
    }

    override fun onRecordingsLoaded(recordings: Collection<ChimeRecording>, hasMore: Boolean) {
        val rows = recordings.map {
            it.meetingName to getString(R.string.chime_recording_row_detail, it.fileName, it.state.name,
                DateUtils.formatDateTime(context, it.createdAt.value, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME))
        }
        adapter?.show(rows, hasMore)
    }

    override fun onError(message: String) = ToastUtil.showToastText(message)

    private fun download(recording: ChimeRecording) {
        // The cache file is named after the recording's fileName.
        val file = File(requireContext().cacheDir, recording.fileName)
        progress?.visibility = View.VISIBLE
        // Takes a completion callback with the result, then a progress callback with byte counts.
        ChimeMeetingHandler.instance.downloadRecordingTo(recording.url, file, { info ->
            progress?.visibility = View.GONE
            // A failure shows its message. On success, playback starts only while the fragment is
            // added, since requireContext would otherwise throw.
            if (!info.success) {
                ToastUtil.showToastText(info.message)
            } else if (isAdded) {
                startActivity(Intent(requireContext(), RecordingPlaybackActivity::class.java).putExtra("recording_path", file.absolutePath))
            }
        }) { totalBytes, downloadedBytes ->
            progress?.text = getString(R.string.chime_recording_downloading, if (totalBytes > 0) (downloadedBytes * 100 / totalBytes).toInt() else 0)
        }
    }
}
