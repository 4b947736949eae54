/*
 * Reads the mode, account and askQuestions extras set by the companion's intent factories. With a
 * mode and no questions, it calls the CloudNecromancer service straight away and finishes without
 * showing a layout. Otherwise it shows a question with Reset, Logout and Cancel buttons, hiding
 * whichever action the mode rules out. The button tapped then decides the mode.
 */
package cz.dorvezo.forms.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import cz.dorvezo.app.BaseActivity
import cz.dorvezo.cloudsoftphone.reset.CloudNecromancer
import cz.dorvezo.deeplink.entity.ThemedCloudAccount
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.reset.ResetMode
import cz.dorvezo.startup.Embryo

/**
 * Runs a reset or a logout, with or without a new account. With askQuestions it first asks the
 * user to confirm, or, for reset-or-logout, to choose.
 */
class ResetActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra (as in the reset-or-logout intent) gives null; a name that is not a
        // ResetMode makes valueOf throw.
        val mode = intent.getStringExtra(EXTRA_MODE)?.let { ResetMode.valueOf(it) }
        // A null mode always shows the choice, whatever askQuestions says.
        if (mode != null && !intent.getBooleanExtra(EXTRA_ASK_QUESTIONS, false)) {
            run(mode)
            return
        }
        setContentView(R.layout.activity_reset)
        findViewById<TextView>(R.id.reset_question).setText(
            when (mode) {
                ResetMode.Reset -> R.string.reset_question_reset
                ResetMode.Logout -> R.string.reset_question_logout
                // With no mode, both action buttons stay visible further down.
                null -> R.string.reset_question_reset_or_logout
            }
        )
        findViewById<View>(R.id.reset_reset).apply {
            visibility = if (mode == ResetMode.Logout) View.GONE else View.VISIBLE
            setOnClickListener { run(ResetMode.Reset) }
        }
        findViewById<View>(R.id.reset_logout).apply {
            visibility = if (mode == ResetMode.Reset) View.GONE else View.VISIBLE
            setOnClickListener { run(ResetMode.Logout) }
        }
        findViewById<View>(R.id.reset_cancel).setOnClickListener { finish() }
    }

    /**
     * Picks one of four necromancer calls from the mode and whether an account extra is present;
     * for example, Logout with an account leads to logoutWithNewAccount.
     */
    private fun run(mode: ResetMode) {
        val necromancer = Embryo.getService(CloudNecromancer::class.java)
        val account = intent.getSerializableExtra(EXTRA_ACCOUNT) as ThemedCloudAccount?
        when {
            account == null && mode == ResetMode.Reset -> necromancer.resetAndRestart()
            // Reached only for Logout, since Reset without an account matched above.
            account == null -> necromancer.logoutAndRestart()
            mode == ResetMode.Reset -> necromancer.resetWithNewAccount(account)
            else -> necromancer.logoutWithNewAccount(account)
        }
        // Finishes as soon as the necromancer call returns, whether it was run directly from
        // onCreate or from a button.
        finish()
    }

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_ACCOUNT = "account"
        private const val EXTRA_ASK_QUESTIONS = "askQuestions"

        /**
         * A null mode name or account is still put as an extra and reads back as null, which
         * onCreate and run treat as "no mode" and "no account".
         */
        private fun intent(context: Context, mode: ResetMode?, account: ThemedCloudAccount?, askQuestions: Boolean) =
            Intent(context, ResetActivity::class.java)
                .putExtra(EXTRA_MODE, mode?.name)
                .putExtra(EXTRA_ACCOUNT, account)
                .putExtra(EXTRA_ASK_QUESTIONS, askQuestions)

        /**
         * With askQuestions false, the reset starts as soon as the activity is created.
         */
        @JvmStatic
        fun getResetIntent(context: Context, askQuestions: Boolean) =
            intent(context, ResetMode.Reset, null, askQuestions)

        @JvmStatic
        fun getLogoutIntent(context: Context, askQuestions: Boolean) =
            intent(context, ResetMode.Logout, null, askQuestions)

        @JvmStatic
        fun getResetWithNewAccountIntent(context: Context, cloudAccount: ThemedCloudAccount, askQuestions: Boolean) =
            intent(context, ResetMode.Reset, cloudAccount, askQuestions)

        @JvmStatic
        fun getLogoutWithNewAccountIntent(context: Context, cloudAccount: ThemedCloudAccount, askQuestions: Boolean) =
            intent(context, ResetMode.Logout, cloudAccount, askQuestions)

        /** The user always chooses between a reset and a logout. */
        @JvmStatic
        fun getResetOrLogoutWithNewAccountIntent(context: Context, cloudAccount: ThemedCloudAccount) =
            intent(context, null, cloudAccount, true)
    }
}
