package cz.dorvezo.gui

import android.app.Application
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.data.AssetRequestResolverService
import cz.dorvezo.data.AssetRequestResolverServiceImpl
import cz.dorvezo.libsoftphone.support.service.LocaleService
import cz.dorvezo.softphone.notification.SoftphoneNotificationService
import cz.dorvezo.softphone.notification.SoftphoneNotificationServiceImpl
import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.Embryo

/**
 * The app's start: registers the application's services, starts them and hands them to [Embryo].
 */
class SoftphoneApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidUtil.init(this)
        val services = ApplicationServices()
        services.register(SoftphoneNotificationService::class.java, SoftphoneNotificationServiceImpl())
        services.register(AssetRequestResolverService::class.java, AssetRequestResolverServiceImpl())
        services.register(LocaleService::class.java, LocaleService())
        services.start(this)
        Embryo.born(services)
    }
}
