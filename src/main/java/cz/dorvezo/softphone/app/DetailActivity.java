/*
 * Shows one contact or quick-dial entry: a header with name and photo, a list supplied by a
 * subclass adapter, and a toolbar with an add-contact action. Subclasses provide loadDetailInfo
 * and createAdapter. onDetailInfoUpdated rebuilds the screen from a fresh DetailInfo on create and
 * whenever a contact source index changes. Each DetailInfo starts loading its avatar in its
 * constructor. When the bitmap arrives, adjustDrawable picks a wide rectangular image or a round
 * avatar. The header then swaps image views and recolours its text to match.
 */
package cz.dorvezo.softphone.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.contact.ContactContract;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

public abstract class DetailActivity<AdapterType extends DetailActivityAdapter<?>> extends SoftphoneActivity
        implements Toolbar.OnMenuItemClickListener, Listeners.OnContactSourceIndexChanged {

    private static final Log LOG = new Log(DetailActivity.class);

    public static final int MENU_EDIT = 0;
    public static final int MENU_DELETE = 1;
    public static final int MENU_ADD = 2;
    public static final int MENU_INVITE = 3;
    public static final int MENU_FAVORITE = 4;
    private static final int BACK_ICON = cz.dorvezo.gui.R.drawable.ic_arrow_back_24dp;

    private LayoutInflater mInflater;
    private LinearLayout mHeaderView;
    AdapterType mAdapter;
    private View mContactInfoCont;
    private ImageView mContactImageViewRec;
    private Toolbar mToolbar;
    private DetailInfo mDetailInfo;
    private ActivityResultLauncher<String> mAddContactLauncher;
    private ImageView mContactImageViewCircle;
    /**
     * Toolbar back arrow goes through onBackPressed, which also calls finish().
     */
    private final View.OnClickListener mToolNavigationOnClickListener = v -> onBackPressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        mInflater = LayoutInflater.from(this);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setOnMenuItemClickListener(this);
        setupNavigationIcon();

        // This must run before setAdapter below, because it creates mAdapter on the first call.
        onDetailInfoUpdated();

        final RecyclerView listView = findViewById(R.id.info_listview);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        listView.setAdapter(mAdapter);
        listView.setNestedScrollingEnabled(true);
        invalidateOptionsMenu();
        // The contract's result is ignored; the add-contact screen is only opened from the
        // MENU_ADD item.
        mAddContactLauncher = registerForActivityResult(
                new ContactContract.AddContact(), result ->{});
    }

    protected abstract DetailInfo loadDetailInfo();
    protected abstract AdapterType createAdapter();

    @Override
    public void onContactSourceIndexChanged(ContactSource source) {
        // Any change in a contact source reloads the detail info, which can close the screen if
        // the contact is gone.
        onDetailInfoUpdated();
    }

    protected void onDetailInfoUpdated() {
        mDetailInfo = loadDetailInfo();

        // An invalid or vanished contact shows a toast and closes the activity before any views
        // are touched.
        if (mDetailInfo == null || mDetailInfo.getContact() == null) {
            ToastUtil.longToast(R.string.contact_invalid);
            finish();
            return;
        }

        // The header layout is inflated once and reused across reloads.
        if (mHeaderView == null) {
            mHeaderView = (LinearLayout) LayoutInflater.from(this)
                    .inflate(R.layout.detail_activity_header, null, false);
        }

        // Drops the previous contact block, since initializeHeader inserts a new one on every
        // reload.
        if (mContactInfoCont != null) {
            mHeaderView.removeView(mContactInfoCont);
        }

        // The adapter is created once; later reloads only pass it the rebuilt header and refresh
        // it.
        if (mAdapter == null) {
            mAdapter = createAdapter();
        }

        initializeMenu();
        initializeHeader(mHeaderView);
        mAdapter.setHeaderView(mHeaderView);
        notifyDataSetChanged();
    }

    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    private void onContactImageLoaded(Drawable drawable) {
        // A bitmap arriving before the header exists is ignored; the header then uses
        // getPhotoDrawable when it is built.
        if (mContactInfoCont == null) {
            return;
        }

        final boolean isAvatarDrawable = drawable instanceof AvatarDrawable;
        adjustImageViewVisibility(isAvatarDrawable, drawable);
    }

    protected void initializeHeader(ViewGroup header) {
        final Drawable photoDrawable = mDetailInfo.getPhotoDrawable();
        final boolean isAvatarDrawable = photoDrawable instanceof AvatarDrawable;

        // A new block is inflated each time, so the image view fields always point at the current
        // header.
        mContactInfoCont = mInflater.inflate(R.layout.contact_detail_activity_header, null);
        mContactImageViewCircle = mContactInfoCont.findViewById(R.id.contact_avatar_circle);
        mContactImageViewRec= mContactInfoCont.findViewById(R.id.contact_avatar_rec);

        TextView nameTv = mContactInfoCont.findViewById(R.id.contact_name);
        nameTv.setText(getDetailInfo().getDisplayName());

        // Index 0 puts the contact block above anything else in the header layout.
        header.addView(mContactInfoCont, 0);

        adjustImageViewVisibility(isAvatarDrawable, photoDrawable);
    }

    private void adjustImageViewVisibility(boolean isAvatarDrawable, Drawable drawable) {
        // A round AvatarDrawable shows on the light circular layout with black text. A full bitmap
        // shows in the rectangular view with white text drawn over it.
        if (isAvatarDrawable){
            mContactImageViewCircle.setImageDrawable(drawable);
            mContactImageViewCircle.setVisibility(View.VISIBLE);
            mContactImageViewRec.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.BLACK);
        } else {
            mContactImageViewRec.setImageDrawable(drawable);
            mContactImageViewRec.setVisibility(View.VISIBLE);
            mContactImageViewCircle.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.WHITE);
        }
    }


    protected void performCallAction(Contact.Entry entry, DialActionSet dialActions) {
        if (entry == null) {
            // A null entry is logged and nothing is dialled.
            LOG.fail("Cannot perform action with null entry!");
            return;
        }
        Utils.performCallAction(entry.uri, dialActions, "detail_activity", null);
    }

    protected void setupNavigationIcon() {
        mToolbar.setNavigationIcon(BACK_ICON);
        mToolbar.setNavigationContentDescription(AndroidUtil.getResources()
                .getString(cz.dorvezo.gui.R.string.close));
        mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);
    }

    protected void initializeMenu() {
        // The menu is rebuilt from scratch on each reload, so items from an earlier contact do not
        // linger.
        mToolbar.getMenu().clear();

        // Add is offered only for a contact marked fake, and only while the address book is
        // enabled.
        if (mDetailInfo.getContact().isFake() && ContactFilterHelper.isAddressBookEnabled()) {
            final MenuItem addItem = mToolbar.getMenu().add(Menu.NONE, MENU_ADD, Menu.NONE, "");
            addItem.setIcon(Theme.getDrawable("@contact_add"));
            addItem.setTitle(getResources().getString(R.string.contact_add));
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only MENU_ADD is handled here; other ids return false so the click is not consumed.
        switch (item.getItemId()) {
            case MENU_ADD:
                mAddContactLauncher.launch(mDetailInfo.getUri());
              return true;
            default:
                return false;
       }

    }

    /**
     * Walks the view tree depth-first and sets every TextView to the given colour. The
     * contact_label view must have a GradientDrawable background or the cast throws.
     */
    public void setTextColorRecursively(View view, int color) {
        if (view instanceof TextView) {
            if (view.getId() == R.id.contact_label) {
                // Copies and mutates the background so the 1dp stroke change does not alter the
                // drawable shared with other views.
                GradientDrawable bg = (GradientDrawable) ((GradientDrawable) view.getBackground())
                        .getConstantState().newDrawable(AndroidUtil.getResources())
                        .mutate();
                bg.setStroke(Units.dp(1), color);
                view.setBackground(bg);
            }
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setTextColorRecursively(viewGroup.getChildAt(i), color);
            }
        }
    }

    protected Contact getContact() {
        return getDetailInfo().getContact();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public DetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Inner class, so each instance is tied to its activity and calls onContactImageLoaded on it
     * when a bitmap arrives.
     */
    public abstract class DetailInfo implements ImageLoader.BitmapLoadListener {
        protected ImageLoader mImageLoader;
        private final Contact mContact;
        private Drawable mAdjustedDrawable;

        public DetailInfo(Contact contact) {
            mContact = contact;
            mImageLoader = ImageLoader.create(DetailActivity.this);
        }

        public abstract boolean hasAvatar();

        public abstract String getDisplayName();

        public abstract String getUri();

        public abstract void fetchAvatarBitmapInBackground();

        public Drawable getPhotoDrawable() {
            // Until a bitmap has been adjusted, or when the entry has no avatar, the default
            // avatar is returned.
            if (hasAvatar() && mAdjustedDrawable != null) {
                return mAdjustedDrawable;
            }
            return getDefaultPhotoDrawable();
        }

        protected void adjustDrawable(Bitmap bitmap) {
            // A failed load leaves the current drawable and the header unchanged.
            if (bitmap == null) {
                return;
            }

            // Both dimensions must exceed their limits for the plain rectangular image. With a
            // 1080 px screen and a 600 px avatar height, a 1200x900 bitmap becomes a
            // BitmapDrawable. A 1200x400 bitmap fails the height test and becomes a round
            // AvatarDrawable.
            if (bitmap.getWidth() > AndroidUtil.getScreenWidth() &&
                    bitmap.getHeight() > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)) {
                mAdjustedDrawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                mAdjustedDrawable = AvatarDrawable.getDrawableFromBitmap(bitmap);
            }
            // Pushes the result straight into the header views.
            onContactImageLoaded(mAdjustedDrawable);
        }

        private Drawable getDefaultPhotoDrawable() {
            return DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
        }

        public Contact getContact() {
            return mContact;
        }
    }

    public class ContactDetailInfo extends DetailInfo {
        public ContactDetailInfo(Contact contact) {
            super(contact);
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // Only a large photo path counts as having an avatar, matching the large image the
            // header shows.
            return getContact().getLargePhotoPath() != null;
        }

        @Override
        public String getDisplayName() {
            return getContact().getDisplayName();
        }

        @Override
        public String getUri() {
            final Contact.Entry firstPhone = getContact().getFirstPhone();
            // Entries without a phone yield null, which is then handed to the add-contact
            // launcher.
            return firstPhone != null ? firstPhone.uri : null;
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            // Contacts without an id have nothing to load and keep the default avatar.
            if (getContact().getContactId() != null) {
                mImageLoader.loadContactAvatar(getContact().getContactId(), true, this);
            }
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            this.adjustDrawable(bitmap);
        }
    }

    public class QuickdialDetailInfo extends DetailInfo {
        private final QuickDialItem mQuickDialItem;

        public QuickdialDetailInfo(QuickDialItem quickDialItem) {
            // The quick-dial item is wrapped in a Contact built from its display name and URI.
            super(Contact.create(null, quickDialItem.getDisplayName(),
                    quickDialItem.getUri()));
            // The field must be set before the fetch, which reads it; the super constructor
            // therefore cannot start the load.
            mQuickDialItem = quickDialItem;
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            // A stored file id is what marks a quick-dial avatar as present.
            return mQuickDialItem.getFileId() != null;
        }

        @Override
        public String getDisplayName() {
            return mQuickDialItem.getDisplayName();
        }

        @Override
        public String getUri() {
            return mQuickDialItem.getUri();
        }


        @Override
        public void fetchAvatarBitmapInBackground() {
            mImageLoader.loadQuickDialAvatar(mQuickDialItem, true, this);
        }

        @Override
        public void onBitmapLoadFinished(Bitmap bitmap) {
            this.adjustDrawable(bitmap);
        }
    }
}
