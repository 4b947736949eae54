/*
 * Hosts the Chime meeting screen, which has two containers. A bottom navigation swaps five
 * reusable tab fragments into content_view, while fragment_view holds one overlay screen at a
 * time: account initialisation, meeting setup or moderator waiting. Requests from the view and
 * from child screens go to the inherited meetingHandler, and the progress dialog is shown around
 * most of the async calls. Failures appear as toasts, with the server message preferred over a
 * fixed string. Room changes from MeetingController and from handler responses are sent through
 * updateMeetingRoom, and onCancelClicked clears the overlay after back, delete and meeting start.
 */
package cz.dorvezo.softphone.chime.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import chimeaccount.ChimeAccountStore
import chimecallbacks.ChimeFragmentCallback
import chimeviews.ChimeFragmentViewMvx
import chimeviews.ChimeFragmentViewMvxImpl
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.Log
import cz.dorvezo.ali.UsedByReflection
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.softphone.chime.MeetingScheduleActivity
import cz.dorvezo.softphone.chime.controller.MeetingController
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.ChimeJoinMeetingInfo
import cz.dorvezo.softphone.chime.data.ChimeMeetingAttendee
import cz.dorvezo.softphone.chime.data.ChimeMeetingRoom
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.data.StatusInfo
import cz.dorvezo.util.ToastUtil
import java.net.HttpURLConnection
import meetingutil.ChimeUtils

@UsedByReflection
class ChimeFragment : ChimeBaseFragment(), ChimeFragmentCallback, ChimeFragmentViewMvx.Listener {

    companion object {
        private val LOG = Log(ChimeFragment::class.java)
    }
    private lateinit var chimeFragmentViewMvx: ChimeFragmentViewMvx
    /**
     * Holds the conflict-retry lambda built by the private updateAccount; being lateinit, reading
     * it before that method has run once throws.
     */
    lateinit var updateAccountError: (StatusInfo) -> Unit
    /**
     * Each tab fragment is created once per ChimeFragment and reattached on every navigation, so
     * room updates reach chimeMeetingsFragment whichever tab is visible.
     */
    private val chimeHomeFragment = ChimeHomeFragment()
    private val chimeMeetingsFragment = ChimeMeetingsFragment()
    private val chimeHistoryFragment = ChimeHistoryFragment()
    private val chimeRecordingsFragment = ChimeRecordingsFragment()
    private val chimeSettingsFragment = ChimeSettingsFragment()
    /**
     * The isAdded guard avoids touching childFragmentManager while detached, where it would throw;
     * the transaction replaces whatever occupies the overlay container.
     */
    private fun doFragmentTransaction(fragment: Fragment) {
        if (!isAdded)
            return
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragment_view, fragment)
        fragmentTransaction.commit()
    }
    /**
     * On success the returned room is sent to every listening screen; on failure a non-empty
     * server message wins over the fallback resource.
     */
    private fun handleRoomUpdateResponse(room: ChimeMeetingRoom, info: StatusInfo, @StringRes errorMsgRes: Int) {
        if (info.success)
            updateMeetingRoom(room)
        else {
            if (info.message.isNotEmpty()) {
                ToastUtil.showToastText(info.message)
            } else {
                ToastUtil.showToast(errorMsgRes)
            }
        }
    }
    private fun initializeAccount() {
        // Checking the overlay first stops repeated onSelected calls from stacking a second
        // initialisation screen.
        if (!ChimeAccountStore.isAccountInitialized() && !isAccountInitializationDialogShown())
            doFragmentTransaction(ChimeAccountInitFragment())
    }
    private fun isAccountInitializationDialogShown(): Boolean {
        // A detached fragment reports false here, so onBackPressed then falls through to
        // onCancelClicked.
        if (!isAdded)
            return false
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        return fragment is ChimeAccountInitFragment
    }
    /**
     * Shared by the meeting update error path, where an empty server message falls back to the
     * generic update error string.
     */
    fun onUpdateMeetingError(info: StatusInfo) {
        if (info.message.isNotEmpty())
            ToastUtil.showToastText(info.message)
        else
            ToastUtil.showToast(R.string.chime_meeting_data_update_error)
    }
    private fun scheduleMeeting(room: ChimeMeetingRoom?) {
        val intent = Intent(context, MeetingScheduleActivity::class.java)
        // A null room starts the schedule activity without a preselected room.
        if (room != null)
            intent.putExtra("selected_room", room)
        startActivity(intent)
    }
    private fun setupMeeting(room: ChimeMeetingRoom?) {
        // Hides any progress dialog left from the request that led here before the setup screen
        // replaces the overlay.
        progressDialog(false)
        val fragment = ChimeMeetingSetupFragment()
        val bundle = Bundle()
        bundle.putParcelable("MEETING_DATA_KEY", room)
        bundle.putString("CLOUD_USER_NAME", ChimeAccountStore.getCloudUserName())
        fragment.arguments = bundle
        doFragmentTransaction(fragment)
    }
    private fun updateAccount(
        accountId: String,
        accountVersion: Long,
        fieldChanges: Array<FieldChange>,
        callback: (Boolean, ChimeAccount) -> Unit
    ) {
        // On a version conflict the account is reloaded and the update is retried with the new version
        updateAccountError = {
            meetingHandler.getAccountAsync(true) { account, info ->
                if (info.success)
                    // The retry passes the same lambda again, so each further conflict causes
                    // another forced reload and another attempt with the newest version.
                    updateAccount(accountId, account.version, fieldChanges, callback, updateAccountError)
                else
                    ToastUtil.showToast(R.string.chime_settings_save_error_text)
            }
        }
        updateAccount(accountId, accountVersion, fieldChanges, callback, updateAccountError)
    }
    fun updateAccount(
        accountId: String,
        version: Long,
        fieldChanges: Array<FieldChange>,
        callback: (Boolean, ChimeAccount) -> Unit,
        error: (StatusInfo) -> Unit
    ) {
        // The error lambda runs only when errorCode parses to 409; for example, "409" triggers a
        // reload, while "500" or a non-numeric code reaches only the callback with false. The
        // callback runs after every attempt, so a conflicting attempt reports false before the
        // retry result arrives.
        meetingHandler.updateAccountAsync(accountId, fieldChanges, version) { account, info ->
            if (!info.success && info.errorCode.toIntOrNull() == HttpURLConnection.HTTP_CONFLICT)
                error(info)

            callback(info.success, account)
        }
    }
    fun updateMeetingRoom(room: ChimeMeetingRoom?) {
        // A null room is ignored; the setup screen is updated only while it occupies the overlay,
        // and the meetings tab is always updated.
        if (room != null) {
            chimeMeetingsFragment.updateRoom(room)
            val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
            if (fragment is ChimeMeetingSetupFragment) {
                fragment.updateRoom(room)
            }
        }
    }
    override fun getNavigationBarColor(): Int {
        return AndroidUtil.getColor(R.color.chime_meeting_home_bottom_bar_bg_color)
    }
    override fun getSoftInputMode(): Int {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    }
    /**
     * Reports true only while the moderator waiting screen fills the overlay.
     */
    override fun hideDialog(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        return fragment is ChimeModeratorWaitingFragment
    }
    override fun moderatorPresenceRequired(roomId: Long, mute: Boolean) {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        // An empty overlay gets a new waiting screen carrying the mute choice, and an existing
        // waiting screen is refreshed instead. Any other overlay, such as the setup screen, is
        // left alone and nothing is shown.
        if (fragment == null) {
            val waitingFragment = ChimeModeratorWaitingFragment(roomId)
            val bundle = Bundle()
            bundle.putBoolean("extra_join_as_muted", mute)
            waitingFragment.arguments = bundle
            doFragmentTransaction(waitingFragment)
        } else if (fragment is ChimeModeratorWaitingFragment)
            fragment.refresh()
    }
    override fun onAccountUpdateRequest(
        accountId: String,
        version: Long,
        fieldChanges: List<FieldChange>
    ) {
        // An empty change list sends no request and shows no toast.
        if (fieldChanges.isNotEmpty())
            updateAccount(accountId, version, fieldChanges.toTypedArray(), { success, account ->
                if (success)
                    ChimeAccountStore.saveAccount(account)
                else
                    ToastUtil.showToast(R.string.chime_settings_save_error_text)
            })
    }
    override fun onAddModeratorRequest(roomId: Long, cloudUsername: String) {
        progressDialog(true)
        meetingHandler.assignModeratorTo(roomId, cloudUsername) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_add_moderator)
        }
    }
    override fun onAssignPstnPinRequest(roomId: Long) {
        progressDialog(true)
        meetingHandler.assignPstnPinTo(roomId) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_assign_pstn_pin)
        }
    }
    override fun onBackPressed(): Boolean {
        // While account initialisation is shown, back returns false and leaves that screen in
        // place.
        if (isAccountInitializationDialogShown())
            return false
        return onCancelClicked()
    }
    override fun onCancelClicked(): Boolean {
        var result = false
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        // onSelected runs while the overlay still holds the fragment, so initializeAccount sees
        // it. commitAllowingStateLoss lets async callbacks remove the overlay after state was
        // saved. The result is true only when something was removed.
        if (fragment != null) {
            onSelected()
            cancelRequest()
            childFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
            result = true
        }
        return result
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
        // updates never reach a dead view.
        MeetingController.getInstance().meetingRoom.observe(viewLifecycleOwner) {
            updateMeetingRoom(it)
        }

        chimeFragmentViewMvx = ChimeFragmentViewMvxImpl(inflater, container)
        setBaseView(chimeFragmentViewMvx)
        chimeFragmentViewMvx.registerListener(this)
        return chimeFragmentViewMvx.rootView
    }
    override fun onDeleteMeetingRequest(roomId: Long) {
        progressDialog(true)
        meetingHandler.deleteMeetingAsync(roomId) {
            progressDialog(false)
            // On success the overlay showing the meeting is closed before the room is removed from
            // the meetings list.
            if (it.success) {
                ToastUtil.showToast(R.string.chime_meeting_deleted)
                onCancelClicked()
                chimeMeetingsFragment.removeRoom(roomId)
            } else if (it.message.isNotEmpty())
                ToastUtil.showToastText(it.message)
            else
                ToastUtil.showToast(R.string.chime_meeting_delete_error)
        }
    }
    override fun onDeletePstnPinRequest(roomId: Long) {
        progressDialog(true)
        meetingHandler.deletePstnPinAsync(roomId) { room, info ->
            progressDialog(false)
            handleRoomUpdateResponse(room, info, R.string.chime_meeting_unable_un_assign_pstn_pin)
        }
    }
    override fun onJoinMeeting(meetingId: Long) {
        joinMeeting(meetingId)
    }
    override fun onMeetingCreated(room: ChimeMeetingRoom) {
        chimeMeetingsFragment.addRoom(room)
    }
    override fun onMeetingSchedule(room: ChimeMeetingRoom?) {
        scheduleMeeting(room)
    }
    override fun onMeetingSetup(room: ChimeMeetingRoom) {
        setupMeeting(room)
    }
    override fun onMeetingUpdateRequest(
        roomId: Long,
        version: Long,
        fieldChanges: List<FieldChange>,
        joinAfterUpdate: Boolean
    ) {
        if (fieldChanges.isNotEmpty()) {
            // The progress dialog is shown only when joining follows the update, and both the
            // success and the error path hide it.
            progressDialog(joinAfterUpdate)
            meetingHandler.updateMeetingWithRetry(
                meetingId = roomId,
                fieldChanges = fieldChanges.toTypedArray(),
                version = version,
                errorResId = R.string.chime_meeting_data_update_error,
                error = { info ->
                    progressDialog(false)
                    onUpdateMeetingError(info)
                },
                function = {
                    progressDialog(false)
                    updateMeetingRoom(it)
                }
            )
        }
    }
    override fun onNavigationItemSelected(itemId: Int) {
        // Unknown item ids fall back to the home tab. Tabs go into content_view, separate from the
        // overlay container, so switching tabs never clears an open overlay.
        val fragment = when (itemId) {
            R.id.home -> chimeHomeFragment
            R.id.meetings -> chimeMeetingsFragment
            R.id.history -> chimeHistoryFragment
            R.id.recordings -> chimeRecordingsFragment
            R.id.settings -> chimeSettingsFragment
            else -> chimeHomeFragment
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.content_view, fragment)
            .commit()
    }
    override fun onSelected() {
        super.onSelected()
        initializeAccount()
    }
    override fun onShareMeetingClicked(room: ChimeMeetingRoom) {
        ChimeUtils.shareMeetingRoom(requireActivity(), room)
    }
    override fun onShowProgressDialog(visible: Boolean) {
        progressDialog(visible)
    }
    override fun shouldJoinAsMuted(): Boolean {
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_view)
        // The waiting screen's own choice wins; otherwise only the account setting value "1" means
        // muted, and missing settings or a missing key yield false.
        return when (fragment) {
            is ChimeModeratorWaitingFragment -> {
                fragment.shouldJoinAsMuted()
            }
            else -> {
                Instance.Registration.getAccountSettings()?.getString("chimeJoinAsMuted") == "1"
            }
        }
    }
    override fun startMeeting(
        info: ChimeJoinMeetingInfo,
        room: ChimeMeetingRoom,
        meetingAttendees: Array<ChimeMeetingAttendee>
    ) {
        super.startMeeting(info, room, meetingAttendees)
        // The home tab is notified only when it is the visible tab, and the overlay is then
        // cleared because the meeting has started.
        val fragment = childFragmentManager.findFragmentById(R.id.content_view)
        if (fragment is ChimeHomeFragment)
            fragment.onMeetingStarted()

        onCancelClicked()
    }
}
