package cz.dorvezo.gui

import android.app.Application
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancer
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancerImpl
import cz.dorvezo.cloudsoftphone.reset.CloudTerminator
import cz.dorvezo.cloudsoftphone.reset.CloudTerminatorImpl
import cz.dorvezo.deeplink.SupportedSchemesService
import cz.dorvezo.deeplink.SupportedSchemesServiceImpl
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager
import cz.dorvezo.libsoftphone.support.SDKServices
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker
import cz.dorvezo.libsoftphone.tracking.TrackingService
import cz.dorvezo.provisioning.PreferenceKeyService
import cz.dorvezo.provisioning.PreferenceKeyServiceImpl
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.SoftphoneNotificationServiceImpl
import cz.dorvezo.softphone.tracking.SoftphoneTrackingImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.telecom.PhoneAccountServiceImpl

/**
 * The app's start: registers the application's services, starts them and hands them to [Embryo],
 * then starts activity tracking and the SDK's services.
 */
class SoftphoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidUtil.init(this)
        val services = ApplicationServices()
        services.register(SoftphoneNotificationService::class.java, SoftphoneNotificationServiceImpl())
        services.register(PhoneAccountService::class.java, PhoneAccountServiceImpl())
        services.register(CloudTerminator::class.java, CloudTerminatorImpl())
        services.register(CloudNecromancer::class.java, CloudNecromancerImpl())
        services.register(SupportedSchemesService::class.java, SupportedSchemesServiceImpl())
        services.register(PreferenceKeyService::class.java, PreferenceKeyServiceImpl())
        services.start(this)
        Embryo.born(services)
        LifecycleTracker.start(this)
        ElevationStateManager.start()
        SDKServices().apply { register(TrackingService::class.java, SoftphoneTrackingImpl()) }.start(this)
    }
}
