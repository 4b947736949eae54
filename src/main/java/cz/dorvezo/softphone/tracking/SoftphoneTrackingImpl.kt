/*
 * Implements TrackingService by passing tracking data, test events, exceptions and custom key
 * values straight to native functions. Once startup is ready, it creates an incoming-call
 * collector and a screen-view collector through SoftphoneTrackingContract. Both are registered or
 * unregistered according to the collect-diagnostic-data preference, and that is re-applied
 * whenever the preference changes. It then writes the custom keys and subscribes to changes of the
 * two mode preferences.
 */
package cz.dorvezo.softphone.tracking

import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.ali.JNI
import cz.dorvezo.ali.sm.ServiceImpl
import cz.dorvezo.ali.sm.ServiceResolver
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.libsoftphone.tracking.TrackingType
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.startup.Embryo

/**
 * Tracking service that forwards tracking data to the native layer.
 */
open class SoftphoneTrackingImpl : ServiceImpl<SDKServices.Service>(), TrackingService {
    //region JNI ---------------------------------------------------------------
    @JNI
    private external fun submit(trackingType: TrackingType, fields: Map<String, String>)
    @JNI
    private external fun raiseTestingEvent()
    @JNI
    private external fun recordException(throwable: Throwable)
    @JNI
    private external fun isFirebaseEnabled(): Boolean
    @JNI
    private external fun setCustomKey(key: String, value: String)
    //endregion JNI ------------------------------------------------------------

    override fun acquireDependencies(resolver: ServiceResolver<SDKServices.Service>) {
        // The resolver is not used; all setup is deferred to the startup ready callback so the GUI
        // context and services are read only then.
        Embryo.getStartupHandler().lifecycle.whenReady {
            // This is the preference key itself, not its value; it is read with get() for the
            // initial state and observed for later changes.
            val isEnabledKey = SoftphoneGuiContext.instance().collectDiagnosticData
            val incomingCallsCollector = with(SoftphoneTrackingContract) {
                // Inside with(), the bare this would be the contract object, so the tracking
                // service is named explicitly as the receiver.
                this@SoftphoneTrackingImpl.incomingCallUi()
            }.also {
                enable(it, isEnabledKey.get())
            }
            val screenViewCollector = with(SoftphoneTrackingContract) {
                // ScreenViewTracking is returned as OnActivityCreated, so enable here resolves to
                // the LifecycleListeners overload rather than the notification one.
                this@SoftphoneTrackingImpl.screenView()
            }.also {
                enable(it, isEnabledKey.get())
            }
            val preferenceKeyService =
                Embryo.getService(PreferenceKeyService::class.java)
            preferenceKeyService.onKeyChanged(isEnabledKey) {
                // The changed value is assumed non-null, since !! throws on null. The same
                // collector instances are added or removed, so toggling the preference off and on
                // re-registers the objects created above.
                enable(incomingCallsCollector, it!!)
                enable(screenViewCollector, it)
            }.disposeWhenStopped()

            initFirebaseCustomKeys()
        }
    }

    override fun submitData(data: TrackingService.Data) {
        // The data type and its field map are forwarded unchanged to the native submit.
        submit(data.type, data.toMap())
    }

    override fun submitTestingEvent() {
        raiseTestingEvent()
    }

    override fun submitException(throwable: Throwable) {
        recordException(throwable)
    }

    override fun isFirebaseTrackingEnabled(): Boolean = isFirebaseEnabled()

    /**
     * Sets the initial Firebase custom keys and keeps them updated when the preferences change.
     */
    protected open fun initFirebaseCustomKeys() {
        val callIntegrationMode = SoftphoneGuiContext.instance().callIntegrationMode
        val incomingCallsMode = SoftphoneGuiContext.instance().incomingCallsMode
        val preferenceKeyService = Embryo.getService(PreferenceKeyService::class.java)
        // Mode values are sent in their toString form, both on change and in the initial writes
        // below.
        preferenceKeyService.onKeyChanged(callIntegrationMode) {
            setFirebaseCustomKey(CALL_INTEGRATION_MODE_KEY, it.toString()) }.disposeWhenStopped()
        preferenceKeyService.onKeyChanged(incomingCallsMode) {
            setFirebaseCustomKey(INCOMING_CALLS_MODE_KEY, it.toString()) }.disposeWhenStopped()

        setFirebaseCustomKey(CALL_INTEGRATION_MODE_KEY, callIntegrationMode.get().toString())
        setFirebaseCustomKey(INCOMING_CALLS_MODE_KEY, incomingCallsMode.get().toString())
        // The tablet flag is written once and is not observed for changes.
        setFirebaseCustomKey(IS_LIKELY_TABLET_KEY, AndroidUtil.isLikelyTablet().toString())
    }

    /**
     * This is protected so subclasses overriding initFirebaseCustomKeys can set keys without
     * access to the private native setCustomKey.
     */
    protected fun setFirebaseCustomKey(key: String, value: String) {
        setCustomKey(key, value)
    }

    private fun enable(listener: SoftphoneNotificationService.NotificationListener, enable: Boolean) {
        // The notification service is looked up on each call rather than cached.
        Embryo.getService(SoftphoneNotificationService::class.java).let {
            if (enable) {
                it.addListener(listener)
            } else {
                it.removeListener(listener)
            }
        }
    }

    private fun enable(listener: LifecycleListeners.Any, enable: Boolean) {
        // The registration runs in onValue, once the tracker instance is available, so it may
        // happen after this method has returned.
        LifecycleTracker.getEventualInstance().onValue {
            if (enable) {
                it.registerLifecycleListener(listener)
            } else {
                it.unregisterLifecycleListener(listener)
            }
        }
    }

    /**
     * These keys name the custom values written by initFirebaseCustomKeys.
     */
    private companion object {
        @Deprecated("CALL_INTEGRATION_MODE_KEY is no longer used")
        internal const val CALL_INTEGRATION_MODE_KEY = "call_integration_mode"

        @Deprecated("INCOMING_CALLS_MODE_KEY is no longer used")
        internal const val INCOMING_CALLS_MODE_KEY = "incoming_calls_mode"

        /**
         * Key to notify about Phone size.
         */
        @Deprecated("IS_LIKELY_TABLET_KEY is no longer used")
        internal const val IS_LIKELY_TABLET_KEY = "is_likely_tablet"
    }
}
