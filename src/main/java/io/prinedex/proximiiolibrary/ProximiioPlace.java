/*
 * Describes a place with coordinates, an optional address, tags and an optional venue id on top of
 * the shared network-object fields. Construction and update both go through init, which also
 * copies the address into the inherited description. Parcel writing and the Parcel constructor
 * handle the superclass part first, then these fields in one fixed order.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Arrays;

public class ProximiioPlace extends ProximiioNetworkObject {
    private @Nullable String address;
    private double lat;
    private double lon;
    private String[] tags;
    private @Nullable String indoorAtlasVenueID;

    @Nullable public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String[] getTags() {
        // Returns a copy, so edits by the caller never reach this object's tags.
        return Arrays.copyOf(tags, tags.length);
    }

    @Nullable
    public String getIndoorAtlasVenueID() {
        return indoorAtlasVenueID;
    }

    ProximiioPlace(String name, double lat, double lon, String id, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags) {
        // The super call fixes the object type to PLACES and passes the name on.
        super(id, null, ObjectType.PLACES, name);

        init(lat, lon, address, indoorAtlasVenueID, tags);
    }

    @Override
    boolean update(ProximiioNetworkObject newObject) {
        if (newObject instanceof ProximiioPlace) {
            ProximiioPlace place = (ProximiioPlace) newObject;

            // An object that is not a place leaves these fields untouched and goes only through
            // super.update.
            init(place.lat, place.lon, place.address, place.indoorAtlasVenueID, place.tags);
        }

        // The superclass merge runs in every case, and its result is what the caller receives.
        return super.update(newObject);
    }

    private void init(double lat, double lon, @Nullable String address, @Nullable String indoorAtlasVenueID, String[] tags) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
        this.indoorAtlasVenueID = indoorAtlasVenueID;
        // The array is stored as given, not copied, so later edits to the caller's array show
        // through.
        this.tags = tags;

        // The description mirrors the address, including null.
        setDescription(address);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Superclass fields go first, matching super(in) in the Parcel constructor.
        super.writeToParcel(out, flags);

        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeStringArray(tags);
        out.writeString(address);
        out.writeString(indoorAtlasVenueID);
    }

    public static final Parcelable.Creator<ProximiioPlace> CREATOR = new Parcelable.Creator<ProximiioPlace>() {
        @Override
        public final ProximiioPlace createFromParcel(Parcel in) {
            return new ProximiioPlace(in);
        }

        @Override
        public final ProximiioPlace[] newArray(int size) {
            return new ProximiioPlace[size];
        }
    };

    private ProximiioPlace(Parcel in) {
        super(in);

        // Reads follow the write order exactly: lat, lon, tags, address, venue id.
        lat = in.readDouble();
        lon = in.readDouble();
        tags = in.createStringArray();
        address = in.readString();
        indoorAtlasVenueID = in.readString();
    }
}
