/*
 * Static helpers connecting the Android contacts provider, the native contact layer and call
 * events. The provider queries first check READ_CONTACTS and, without it, return null, an empty
 * list or false instead of querying. The native methods report or change the login state of a
 * contact source, hash bytes and fetch busy lamp fields. For call events, isStarredRemoteUser runs
 * hasRemoteContact before it reads the first remote user's contact id and passes it to
 * isStarredContact. Apart from the logger, the class keeps no state.
 */
package cz.dorvezo.libsoftphone.internal;

import android.Manifest;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.contacts.LoginState;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {
    private static final Log LOG = new Log(ContactsUtil.class);

    /**
     * Returns the lookup key of the row whose _ID equals contactId, or null when permission is
     * missing, no cursor comes back or no row matches; the cursor is closed on both row paths.
     */
    public static String getLookupKey(String contactId) {
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
        final String where = ContactsContract.Contacts._ID + " = ?";
        ContentResolver resolver = AndroidUtil.getApplicationContext().getContentResolver();
        Cursor cursor = resolver.query(uri, projection, where, new String[]{contactId}, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            String result = cursor.getString(0);
            cursor.close();
            return result;
        }
        cursor.close();
        return null;

    }

    /**
     * A null or empty id returns null before any query, and a null lookup key is passed on as
     * null, because the lookup URI needs both the numeric id and the key.
     */
    public static String getLookupUri(String contactId) {

        if (TextUtils.isEmpty(contactId)) {
            return null;
        }

        final String lookupKey = getLookupKey(contactId);
        if (lookupKey == null) {
            return null;
        }
        return ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey).toString();
    }

    /**
     * The result is never null: it stays empty without permission or when no contact is starred,
     * and when the query throws it holds the ids added so far, because the catch only logs the
     * message.
     */
    public static List<String> getStarredContactIds() {

        final List<String> contactIds = new ArrayList<>();
        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return contactIds;
        }

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String[] projection = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.STARRED
        };
        final String filter = ContactsContract.Contacts.STARRED + "=" + "'1'";
        try (Cursor cursor = AndroidUtil.getContext().getContentResolver().query(uri, projection, filter, null, null);) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException if _ID is missing from
                    // the result, which the catch below turns into a log entry.
                    contactIds.add(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID)));
                }
            }
        } catch (Exception e) {
            LOG.error("Error while getting starred contacts : " + e.getMessage());
        }
        return contactIds;

    }

    public static CharSequence getPhoneTypeLabel(Resources resources, int type, CharSequence label) {
        if (type == CommonDataKinds.Phone.TYPE_CUSTOM || type == CommonDataKinds.Phone.TYPE_ASSISTANT) {
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        }
        String resourceName = resources.getResourceEntryName(CommonDataKinds.Phone.getTypeLabelResource(type));
        if (resourceName == null) {
            return label;
        }
        return "@" + resourceName;
    }

    @JNI
    public static native LoginState getLoginState(ContactSource source);

    @JNI
    public static native void logIn(ContactSource source);

    @JNI
    public static native void logOut(ContactSource source);

    /**
     * Linear scan calling equals on the argument, so a null source throws NullPointerException as
     * soon as the source list is non-empty.
     */
    public static boolean isContactSourceAvailable(ContactSource source) {
        ContactSource[] availableSources = Instance.Contacts.getSources();
        for (ContactSource availableSource : availableSources)
            if (source.equals(availableSource)) {
                return true;
            }
        return false;
    }

    @JNI
    public static native String hash(byte[] data);

    //return true if contact is a favorite otherwise return false
    public static boolean isStarredContact(String remoteUri) {

        if (!AndroidUtil.checkPermission(Manifest.permission.READ_CONTACTS)) {
            return false;
        }

        final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        final String projection[] = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
        };

        // The argument is bound as the contact _ID, so the result is true only when a contact with
        // that id exists and is starred; isStarredRemoteUser passes a contactId.id here.
        final String filter = ContactsContract.Contacts.STARRED + "=" + "'1'" + " AND " +
                ContactsContract.Contacts._ID + "=?";

        ContentResolver resolver = AndroidUtil.getContext().getContentResolver();
        Cursor cursor = resolver.query(uri, projection, filter, new String[]{remoteUri}, null);

        if (cursor == null) {
            return false;
        }
        boolean hasStarredContact = cursor.getCount() > 0;
        cursor.close();
        return hasStarredContact;
    }

    //return contact busy lamp field
    @JNI
    private static native BusyLampField getBlf(String source, String id);

    /**
     * Splits the ContactId into its source's value string and its raw id for the native lookup.
     */
    public static BusyLampField getBusyLampField(ContactId id) {
            return getBlf(id.source.value, id.id);
    }

    //return true if a remote contact is a favorite
    public static boolean isStarredRemoteUser(CallEvent callEvent) {
        if(callEvent == null){
            return false;
        }
        // hasRemoteContact ensures the first remote user and its contactId are non-null and the id is non-empty
        // before the lookup.
        if (!hasRemoteContact(callEvent)){
            return false;
        }
        return ContactsUtil.isStarredContact(callEvent.getFirstRemoteUser().toStreamParty().contactId.id);
    }

    //check if the remote user has a non-empty contact id
    public static boolean hasRemoteContact(CallEvent callEvent) {
        // Checking the count first keeps getFirstRemoteUser() from being called on an event with no remote users.
        if (callEvent == null || callEvent.getRemoteUserCount() == 0) {
            return false;
        }
        RemoteUser remoteUser = callEvent.getFirstRemoteUser();
        if(remoteUser == null || remoteUser.toStreamParty().contactId == null){
            return false;
        }
        // A first remote user whose contact id has zero length counts as having no contact.
        return !remoteUser.toStreamParty().contactId.id.isEmpty();
    }
}
