package cz.dorvezo.softphone.app

import cz.dorvezo.app.BaseActivity

/**
 * Base of the softphone's screens.
 */
abstract class SoftphoneActivity : BaseActivity()
