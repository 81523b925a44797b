package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * A department sits under a floor. It carries tags and switches that control which positioning
 * sources are used.
 */
public class ProximiioDepartment extends ProximiioNetworkObject {
    public static final boolean DEFAULT_EXCLUSIVE_TRILATERATION = true;
    public static final boolean DEFAULT_MODIFY_POSITIONING = false;
    public static final boolean DEFAULT_MODIFY_POSITIONING_STATE = true;

    public static final Parcelable.Creator<ProximiioDepartment> CREATOR = new Parcelable.Creator<ProximiioDepartment>() {
        @Override
        public ProximiioDepartment createFromParcel(Parcel parcel) {
            return new ProximiioDepartment(parcel);
        }

        @Override
        public ProximiioDepartment[] newArray(int size) {
            return new ProximiioDepartment[size];
        }
    };
    /**
     * Values the server leaves null take the defaults: exclusive trilateration on, modify
     * positioning off, and the four source switches on.
     */
    private String[] tags;
    private boolean exclusiveTrilateration;
    private boolean modifyPositioning;
    private boolean eddystones;
    private boolean iBeacons;
    private boolean indoorAtlas;
    private boolean nativePositioning;

    /**
     * Reads must follow the exact order of writeToParcel. Booleans travel as ints, with any
     * non-zero value meaning true.
     */
    private ProximiioDepartment(Parcel in) {
        super(in);
        tags = in.createStringArray();
        exclusiveTrilateration = in.readInt() != 0;
        modifyPositioning = in.readInt() != 0;
        eddystones = in.readInt() != 0;
        iBeacons = in.readInt() != 0;
        indoorAtlas = in.readInt() != 0;
        nativePositioning = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeStringArray(tags);
        out.writeInt(exclusiveTrilateration ? 1 : 0);
        out.writeInt(modifyPositioning ? 1 : 0);
        out.writeInt(eddystones ? 1 : 0);
        out.writeInt(iBeacons ? 1 : 0);
        out.writeInt(indoorAtlas ? 1 : 0);
        out.writeInt(nativePositioning ? 1 : 0);
    }

    /**
     * Get all the tags attached to the Department.
     *
     * @return a copy of the list of tags
     */
    public String[] getTags() {
        // Returns a copy, so callers cannot change the department's array.
        return Arrays.copyOf(tags, tags.length);
    }

    /**
     * When set to "true" the Prinedex.io SDK will use only Beacon readings associated with the
     * current Department. This helps to ensure that the correct position is detected.
     *
     * @return true when set, false when use all readings
     */
    public boolean isExclusiveTrilateration() {
        return exclusiveTrilateration;
    }

    /**
     * Input positions can be either absolute or relative to the Department in where they are.
     * When this option is set to "true" the SDK will assume that the Inputs are positioned
     * absolutely in this Department and will not modify the position during calculations. If this
     * option is set to "false" the SDK will assume that positions of Inputs are relative to the
     * center of the Department.
     */
    public boolean isModifyPositioning() {
        return modifyPositioning;
    }

    public boolean isIBeacons() {
        return iBeacons;
    }

    public boolean isEddystones() {
        return eddystones;
    }

    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    public boolean isNativePositioning() {
        return nativePositioning;
    }

    ProximiioDepartment(String name, String id, String parentID, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        super(id, parentID, ObjectType.DEPARTMENTS, name);
        init(tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning);
    }

    @Override
    boolean update(ProximiioNetworkObject newObject) {
        // Only another department supplies new field values. Any other type is passed to super
        // unchanged.
        if (newObject instanceof ProximiioDepartment) {
            ProximiioDepartment department = (ProximiioDepartment) newObject;
            init(department.tags, department.exclusiveTrilateration, department.modifyPositioning, department.eddystones, department.iBeacons, department.indoorAtlas, department.nativePositioning);
        }
        return super.update(newObject);
    }

    private void init(String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        // The array is kept by reference, not copied.
        this.tags = tags;
        this.exclusiveTrilateration = exclusiveTrilateration != null ? exclusiveTrilateration : DEFAULT_EXCLUSIVE_TRILATERATION;
        this.modifyPositioning = modifyPositioning != null ? modifyPositioning : DEFAULT_MODIFY_POSITIONING;
        this.eddystones = eddystones != null ? eddystones : DEFAULT_MODIFY_POSITIONING_STATE;
        this.iBeacons = iBeacons != null ? iBeacons : DEFAULT_MODIFY_POSITIONING_STATE;
        this.indoorAtlas = indoorAtlas != null ? indoorAtlas : DEFAULT_MODIFY_POSITIONING_STATE;
        this.nativePositioning = nativePositioning != null ? nativePositioning : DEFAULT_MODIFY_POSITIONING_STATE;
    }

    @Nullable
    public ProximiioPlace getPlace() {
        // Expects the place to be the second ancestor, above the floor returned by getFloor.
        return (ProximiioPlace) getParents(2)[1];
    }

    @Nullable
    public ProximiioFloor getFloor() {
        return (ProximiioFloor) getParent();
    }
}
