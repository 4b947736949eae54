package cz.dorvezo.softphone.app;

import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.quickdial.QuickDialItem;

/**
 * The detail screen of what the intent names: its data a stored contact
 * (content://com.android.contacts/contacts/ID) or a number not in the address book (tel:, sip:),
 * or its EXTRA_QUICKDIAL extra a quick-dial item.
 */
public class ContactDetailActivity extends DetailActivity<ContactDetailActivity.EntryAdapter> {
    public static final String EXTRA_QUICKDIAL = "quickdial";

    @Override
    protected DetailInfo loadDetailInfo() {
        final QuickDialItem item = (QuickDialItem) getIntent().getSerializableExtra(EXTRA_QUICKDIAL);
        if (item != null) {
            return new QuickdialDetailInfo(item);
        }
        final Uri data = getIntent().getData();
        if (data == null) {
            return null;
        }
        final Contact contact = ContactsContract.AUTHORITY.equals(data.getAuthority())
                ? Contact.load(data.getLastPathSegment())
                : Contact.create(null, data.getSchemeSpecificPart(), data.getSchemeSpecificPart());
        return contact != null ? new ContactDetailInfo(contact) : null;
    }

    @Override
    protected EntryAdapter createAdapter() {
        return new EntryAdapter();
    }

    /** The contact's numbers under the header: a tap calls one. */
    class EntryAdapter extends DetailActivityAdapter<Contact.Entry> {
        @Override
        protected List<Contact.Entry> getItems() {
            return getContact().getEntries();
        }

        @Override
        protected View createItemView(ViewGroup parent) {
            return getInflater().inflate(R.layout.detail_entry_item, parent, false);
        }

        @Override
        protected void bindItem(View view, Contact.Entry entry) {
            ((TextView) view).setText(entry.uri);
            view.setOnClickListener(v -> performCallAction(entry, null));
        }
    }
}
