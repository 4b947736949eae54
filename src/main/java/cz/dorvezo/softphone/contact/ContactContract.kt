package cz.dorvezo.softphone.contact

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContract

object ContactContract {
    /** The system's screen that adds a contact with the given number; the result tells whether it was saved. */
    class AddContact : ActivityResultContract<String?, Boolean>() {
        override fun createIntent(context: Context, input: String?) =
            Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, input)

        override fun parseResult(resultCode: Int, intent: Intent?) = resultCode == Activity.RESULT_OK
    }
}
