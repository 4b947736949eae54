package cz.dorvezo.gui

import android.app.Application
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancer
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancerImpl
import cz.dorvezo.cloudsoftphone.reset.CloudTerminator
import cz.dorvezo.cloudsoftphone.reset.CloudTerminatorImpl
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.SoftphoneNotificationServiceImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo
import cz.dorvezo.telecom.PhoneAccountService
import cz.dorvezo.telecom.PhoneAccountServiceImpl

/**
 * The app's start: registers the application's services, starts them and hands them to [Embryo].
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
        services.start(this)
        Embryo.born(services)
    }
}
