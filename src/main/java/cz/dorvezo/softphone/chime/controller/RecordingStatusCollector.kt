/*
 * Watches a flow of recording-info responses and waits for one that is both successful and
 * Running. On that response it passes the recording URL to the callback and cancels the scope it
 * was given.
 */
package cz.dorvezo.softphone.chime.controller

import cz.dorvezo.softphone.chime.data.RecordingStatus
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler

import recording.RecordingInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

private class RecordingStatusCollector(
    private val onRecordingUrl: (url: String) -> Unit,
    private val scope: CoroutineScope,
) : FlowCollector<ChimeMeetingHandler.Response<RecordingInfo>> {
    override suspend fun emit(response: ChimeMeetingHandler.Response<RecordingInfo>) {
        // Both checks must pass. A failed response, or a successful one with any other status, is
        // ignored and collection goes on.
        if (response.headers.isSuccess && response.value.status == RecordingStatus.Running) {
            // recording is running: report its URL and cancel the scope
            onRecordingUrl(response.value.url)
            // This runs after the callback, so the URL has already been reported when the scope is
            // cancelled.
            scope.cancel()
        }
    }
}
