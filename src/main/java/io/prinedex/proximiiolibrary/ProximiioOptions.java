/*
 * Holds the settings for the background-status notification: mode, group id, channel name and
 * description, title, text and icon. load builds an instance from SharedPreferences and fills in
 * defaults for absent keys. mergeAndSave overlays only those fields of another instance that are
 * set and differ, writing just those keys back. Setters return this so calls can chain, as load
 * does. Instances also travel through a Parcel, where fields are written and read in one fixed
 * order.
 */
package io.prinedex.proximiiolibrary;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;

public class ProximiioOptions implements Parcelable {
    public static final String DEFAULT_CHANNEL_NAME = "Prinedex.io Background Status";
    public static final String DEFAULT_CHANNEL_DESCRIPTION = "Displayed when Prinedex.io background components are active.";

    /**
     * Preference keys shared by load and mergeAndSave; renaming one makes its stored value
     * unreachable, and load then falls back to the default.
     */
    private static final String OPTIONS_MODE = "optionsMode";
    private static final String OPTIONS_GROUP_ID = "optionsGroupID";
    private static final String OPTIONS_CHANNEL_NAME = "optionsChannelName";
    private static final String OPTIONS_CHANNEL_DESCRIPTION = "optionsChannelDescription";
    private static final String OPTIONS_TITLE = "optionsTitle";
    private static final String OPTIONS_TEXT = "optionsText";
    private static final String OPTIONS_ICON = "optionsIcon";

    /**
     * Each constant carries the int that is stored in preferences and parcels, so renumbering or
     * reordering changes how stored values read back.
     */
    public enum NotificationMode {
        DISABLED(0),
        ENABLED(1),
        REQUIRED(2);

        private int value;

        NotificationMode(int val) {
            value = val;
        }

        public final int toInt() {
            return value;
        }

        /**
         * Indexes by ordinal, which matches each value only while the constants stay in 0, 1, 2
         * order; an int outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        public static NotificationMode fromInt(int val) {
            return values()[val];
        }
    }

    /**
     * Stored and parcelled as its int, 1.
     */
    public static final NotificationMode DEFAULT_MODE = NotificationMode.ENABLED;
    /**
     * A null default means no group id unless one was stored or merged in.
     */
    public static final String DEFAULT_GROUP_ID = null;

    /**
     * Null on a fresh instance; load always sets it, and mergeAndSave treats null as leave
     * unchanged.
     */
    private NotificationMode notificationMode;
    private String notificationGroupID;
    private String notificationChannelName;
    private String notificationChannelDescription;
    private String notificationTitle;
    private String notificationText;
    /**
     * Zero means no icon; because mergeAndSave ignores zero, a merge can set an icon but never
     * clear one.
     */
    private int notificationIcon;

    /**
     * Every field starts null or zero, which mergeAndSave reads as nothing to change.
     */
    public ProximiioOptions() {}

    public ProximiioOptions setNotificationMode(NotificationMode mode) {
        this.notificationMode = mode;
        return this;
    }

    public ProximiioOptions setNotificationGroupID(String groupID) {
        this.notificationGroupID = groupID;
        return this;
    }

    public ProximiioOptions setNotificationChannelName(String name) {
        this.notificationChannelName = name;
        return this;
    }

    public ProximiioOptions setNotificationChannelDescription(String description) {
        this.notificationChannelDescription = description;
        return this;
    }

    public ProximiioOptions setNotificationTitle(String title) {
        this.notificationTitle = title;
        return this;
    }

    public ProximiioOptions setNotificationText(String text) {
        this.notificationText = text;
        return this;
    }

    public ProximiioOptions setNotificationIcon(@DrawableRes int icon) {
        this.notificationIcon = icon;
        return this;
    }

    public NotificationMode getNotificationMode() {
        return notificationMode;
    }

    public String getNotificationGroupID() {
        return notificationGroupID;
    }

    public String getNotificationChannelName() {
        return notificationChannelName;
    }

    public String getNotificationChannelDescription() {
        return notificationChannelDescription;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public @DrawableRes int getNotificationIcon() {
        return notificationIcon;
    }

    /**
     * Title and text default to null and the icon to 0, while mode, group id and channel fields
     * use the class defaults; a missing mode key yields ENABLED through its int 1.
     */
    static ProximiioOptions load(SharedPreferences preferences) {
        return new ProximiioOptions()
                .setNotificationMode(NotificationMode.fromInt(preferences.getInt(OPTIONS_MODE, DEFAULT_MODE.toInt())))
                .setNotificationGroupID(preferences.getString(OPTIONS_GROUP_ID, DEFAULT_GROUP_ID))
                .setNotificationChannelName(preferences.getString(OPTIONS_CHANNEL_NAME, DEFAULT_CHANNEL_NAME))
                .setNotificationChannelDescription(preferences.getString(OPTIONS_CHANNEL_DESCRIPTION, DEFAULT_CHANNEL_DESCRIPTION))
                .setNotificationTitle(preferences.getString(OPTIONS_TITLE, null))
                .setNotificationText(preferences.getString(OPTIONS_TEXT, null))
                .setNotificationIcon(preferences.getInt(OPTIONS_ICON, 0));
    }

    /**
     * Merges into this instance and persists in one pass, copying a field only when the incoming
     * value is set and differs from the current one. Example: current title A with incoming title
     * null keeps A and writes nothing; incoming B sets B and stages the title key.
     */
    void mergeAndSave(@Nullable ProximiioOptions options, SharedPreferences preferences) {
        if (options != null) {
            boolean save = false;

            // One editor collects all changed keys so they are applied together.
            SharedPreferences.Editor editor = preferences.edit();

            // Enum constants are compared by identity, which is exact for enums.
            if (options.getNotificationMode() != null && options.getNotificationMode() != getNotificationMode()) {
                setNotificationMode(options.getNotificationMode());

                editor.putInt(OPTIONS_MODE, getNotificationMode().toInt());

                save = true;
            }

            // equals is called on the incoming value, already known to be non-null, so a null
            // current value counts as changed.
            if (options.getNotificationGroupID() != null && !options.getNotificationGroupID().equals(getNotificationGroupID())) {
                setNotificationGroupID(options.getNotificationGroupID());

                editor.putString(OPTIONS_GROUP_ID, getNotificationGroupID());

                save = true;
            }

            if (options.getNotificationChannelName() != null && !options.getNotificationChannelName().equals(getNotificationChannelName())) {
                setNotificationChannelName(options.getNotificationChannelName());

                editor.putString(OPTIONS_CHANNEL_NAME, getNotificationChannelName());

                save = true;
            }

            if (options.getNotificationChannelDescription() != null && !options.getNotificationChannelDescription().equals(getNotificationChannelDescription())) {
                setNotificationChannelDescription(options.getNotificationChannelDescription());

                editor.putString(OPTIONS_CHANNEL_DESCRIPTION, getNotificationChannelDescription());

                save = true;
            }

            if (options.getNotificationTitle() != null && !options.getNotificationTitle().equals(getNotificationTitle())) {
                setNotificationTitle(options.getNotificationTitle());

                editor.putString(OPTIONS_TITLE, getNotificationTitle());

                save = true;
            }

            if (options.getNotificationText() != null && !options.getNotificationText().equals(getNotificationText())) {
                setNotificationText(options.getNotificationText());

                editor.putString(OPTIONS_TEXT, getNotificationText());

                save = true;
            }

            // Zero is the unset icon, so only a non-zero, different icon is copied and written.
            if (options.getNotificationIcon() != 0 && options.getNotificationIcon() != getNotificationIcon()) {
                setNotificationIcon(options.getNotificationIcon());

                editor.putInt(OPTIONS_ICON, getNotificationIcon());

                save = true;
            }

            // apply writes asynchronously; when nothing changed it is skipped, so merging
            // identical options causes no write.
            if (save) {
                editor.apply();
            }
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in the Parcel constructor exactly.
        // An unset mode is written as -1 and read back as null.
        parcel.writeInt(notificationMode != null ? notificationMode.toInt() : -1);
        parcel.writeString(notificationGroupID);
        parcel.writeString(notificationChannelName);
        parcel.writeString(notificationChannelDescription);
        parcel.writeString(notificationTitle);
        parcel.writeString(notificationText);
        parcel.writeInt(notificationIcon);
    }

    public static final Creator<ProximiioOptions> CREATOR = new Creator<ProximiioOptions>() {
        @Override
        public final ProximiioOptions createFromParcel(Parcel in) {
            return new ProximiioOptions(in);
        }

        @Override
        public final ProximiioOptions[] newArray(int size) {
            return new ProximiioOptions[size];
        }
    };

    protected ProximiioOptions(Parcel in) {
        int mode = in.readInt();
        // -1 restores the null mode; any other value goes through fromInt.
        notificationMode = mode != -1 ? NotificationMode.fromInt(mode) : null;
        notificationGroupID = in.readString();
        notificationChannelName = in.readString();
        notificationChannelDescription = in.readString();
        notificationTitle = in.readString();
        notificationText = in.readString();
        notificationIcon = in.readInt();
    }
}
