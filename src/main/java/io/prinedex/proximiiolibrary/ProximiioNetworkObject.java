/*
 * Base type for places, floors, departments, inputs and geofences, linked into a tree by parent
 * and child references. Parcelling writes the whole connected graph: each object carries its
 * unwritten parent and children, and a static set of written objects stops back references from
 * recursing forever. The parcel constructor rebuilds both link directions. JSON conversion picks a
 * ProximiioJSONHelper method by type. update merges newer data and detaches a changed parent, and
 * helpers walk up to ancestors or down to all descendants.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProximiioNetworkObject implements Parcelable {

    /**
     * fromInt indexes values(), so each index must stay equal to the constant's position. The int
     * written to a parcel relies on that order.
     */
    public enum ObjectType {
        PLACES(0),
        FLOORS(1),
        DEPARTMENTS(2),
        INPUTS(3),
        GEOFENCES(4);

        private int index;

        ObjectType(int index) {
            this.index = index;
        }

        final int toInt() {
            return index;
        }

        static ObjectType fromInt(int index) { return ObjectType.values()[index]; }
    }

    public static final int MAX_PARENTS = 3;

    /**
     * Set by the outermost writeToParcel call so that nested calls for parents and children share
     * PARCEL_OBJECTS. That outermost call clears both when it finishes.
     */
    private static boolean PARCEL_BEGIN;
    private static HashSet<ProximiioNetworkObject> PARCEL_OBJECTS = new HashSet<>();

    private String id;
    private String name;
    private String description;
    private String extraDescription;
    private String parentID;
    private ObjectType type;
    @Nullable private ProximiioNetworkObject parent;
    private ArrayList<ProximiioNetworkObject> children;

    /**
     * Example: writing a floor whose parent is a place. The floor enters the set and writes flag 1
     * plus the place. The place's children still hold the floor, which is already in the set and
     * is filtered out, which stops the recursion. The floor's call was the outermost, so it clears
     * the set at the end. The field order must match the Parcel constructor exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean parcelEnd = !PARCEL_BEGIN;
        if (!PARCEL_BEGIN) {
            PARCEL_BEGIN = true;
        }
        PARCEL_OBJECTS.add(this);
        dest.writeString(id);
        if (parent != null && !PARCEL_OBJECTS.contains(parent)) {
            dest.writeInt(1);
            dest.writeParcelable(parent, flags);
        } else {
            dest.writeInt(0);
        }
        ArrayList<ProximiioNetworkObject> backReferenceFiltered = new ArrayList<>(children.size());
        for (ProximiioNetworkObject child : children) {
            if (!PARCEL_OBJECTS.contains(child)) {
                backReferenceFiltered.add(child);
            }
        }
        dest.writeList(backReferenceFiltered);
        dest.writeString(parentID);
        dest.writeInt(type.toInt());
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(extraDescription);
        if (parcelEnd) {
            PARCEL_OBJECTS.clear();
            PARCEL_BEGIN = false;
        }
    }

    /**
     * Reads fields in the order they were written. The parent was written without this object
     * among its children, so addChild restores that link. Children were written without a link
     * back, so setParent restores it.
     */
    ProximiioNetworkObject(Parcel in) {
        id = in.readString();
        if (in.readInt() != 0) {
            parent = in.readParcelable(ProximiioNetworkObject.class.getClassLoader());
            parent.addChild(this);
        }
        children = new ArrayList<>();
        in.readList(children, ProximiioNetworkObject.class.getClassLoader());
        for (ProximiioNetworkObject child : children) {
            child.setParent(this);
        }
        parentID = in.readString();
        type = ObjectType.fromInt(in.readInt());
        name = in.readString();
        description = in.readString();
        extraDescription = in.readString();
    }

    ProximiioNetworkObject(String id, @Nullable String parentID, ObjectType type, String name) {
        this.id = id;
        this.name = name;
        this.parentID = parentID;
        this.type = type;
        children = new ArrayList<>();
    }

    void setExtraDescription(String extraDescription) {
        this.extraDescription = extraDescription;
    }

    void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * Joins description and extraDescription with a comma, e.g. "Main hall" and "Level 2" give
     * "Main hall, Level 2". Either one alone is returned as it is, and null is returned when the
     * result is empty.
     */
    @Nullable
    public String getDescription() {
        StringBuilder stringBuilder = new StringBuilder();

        if (description != null) {
            stringBuilder.append(description);
        }
        if (extraDescription != null) {
            if (description != null) {
                stringBuilder.append(", ");
            }
            stringBuilder.append(extraDescription);
        }

        return stringBuilder.length() != 0 ? stringBuilder.toString() : null;
    }

    /**
     * Casts this to the subclass that matches type, so type must agree with the runtime class.
     * Returns null when the helper builds no object.
     */
    @Nullable
    public String getJSON() {
        JSONObject jsonObject = null;
        switch (type) {
            case PLACES:
                jsonObject = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) this);
                break;
            case FLOORS:
                jsonObject = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) this);
                break;
            case DEPARTMENTS:
                jsonObject = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) this);
                break;
            case INPUTS:
                jsonObject = ProximiioJSONHelper.getInputJSON((ProximiioInput) this);
                break;
            case GEOFENCES:
                jsonObject = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) this);
                break;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Parse failures, including a NullPointerException, give null, as does a helper that returns
     * null.
     */
    @Nullable
    public static ProximiioNetworkObject fromJSON(String json, ObjectType objectType) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return null;
        }

        ProximiioNetworkObject networkObject = null;

        switch (objectType) {
            case PLACES:
                networkObject = ProximiioJSONHelper.getPlace(jsonObject);
                break;
            case FLOORS:
                networkObject = ProximiioJSONHelper.getFloor(jsonObject);
                break;
            case DEPARTMENTS:
                networkObject = ProximiioJSONHelper.getDepartment(jsonObject);
                break;
            case INPUTS:
                networkObject = ProximiioJSONHelper.getInput(jsonObject);
                break;
            case GEOFENCES:
                networkObject = ProximiioJSONHelper.getGeofence(jsonObject);
                break;
        }
        return networkObject;
    }

    public ObjectType getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getParentID() {
        return parentID;
    }

    void setParent(@Nullable ProximiioNetworkObject parent) {
        this.parent = parent;
    }

    @Nullable
    public ProximiioNetworkObject getParent() {
        return parent;
    }

    void addChild(ProximiioNetworkObject child) {
        children.add(child);
    }

    void removeChild(ProximiioNetworkObject child) {
        children.remove(child);
    }

    public ArrayList<ProximiioNetworkObject> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Reports a parent change when this object has no parentID (even if the new one is also null)
     * or when the IDs differ. It then leaves the old parent's children, clears parent and drops
     * extraDescription. Only parentID and name are copied.
     */
    boolean update(ProximiioNetworkObject object) {
        boolean parentChanged = false;

        if (parentID == null || !parentID.equals(object.parentID)) {
            parentChanged = true;
            if (parent != null) {
                parent.removeChild(this);
                parent = null;
            }
            extraDescription = null;
        }

        parentID = object.parentID;
        name = object.name;

        return parentChanged;
    }

    /**
     * Returns an array of length levels, nearest ancestor first, and slots past the root stay
     * null. Example: levels 3 on a floor under a place with no parent gives [place, null, null].
     */
    public ProximiioNetworkObject[] getParents(int levels) {
        return getParents(levels, 0, new ProximiioNetworkObject[levels], this);
    }

    private static ProximiioNetworkObject[] getParents(int levels, int level, ProximiioNetworkObject[] parents, ProximiioNetworkObject child) {
        ProximiioNetworkObject parent = child.getParent();
        if (parent != null) {
            parents[level] = parent;

            level++;
            if (level < levels) {
                getParents(levels, level, parents, parent);
            }
        }

        return parents;
    }

    /**
     * Depth-first: each child comes before its descendants and they come before its next sibling.
     * Iteration runs over the copies that getChildren returns.
     */
    public ArrayList<ProximiioNetworkObject> getAllChildren() {
        return getAllChildren(new ArrayList<ProximiioNetworkObject>(), this);
    }

    private static ArrayList<ProximiioNetworkObject> getAllChildren(ArrayList<ProximiioNetworkObject> allChildren, ProximiioNetworkObject child) {
        for (ProximiioNetworkObject grandChild : child.getChildren()) {
            allChildren.add(grandChild);
            getAllChildren(allChildren, grandChild);
        }

        return allChildren;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(name);
        if (description != null) {
            stringBuilder.append(", ");
            stringBuilder.append(description);
        }
        if (extraDescription != null) {
            stringBuilder.append(", ");
            stringBuilder.append(extraDescription);
        }
        return stringBuilder.toString();
    }

    /**
     * A length of -1 stands for a null array, matching writeMultidimensionalDoubleArray, and each
     * row uses Parcel's own double-array format. Example: {{1,2},{3}} is written as 2, then the
     * rows [2: 1.0, 2.0] and [1: 3.0].
     */
    @Nullable
    double[][] readMultidimensionalDoubleArray(Parcel src)
    {
        double[][] arr = null;
        int len = src.readInt();
        if (len >= 0) {
            arr = new double[len][];

            for (int i = 0; i < len; i++) {
                arr[i] = src.createDoubleArray();
            }
        }

        return arr;
    }

    void writeMultidimensionalDoubleArray(Parcel dest, @Nullable double[][] arr) {
        if (arr != null) {
            dest.writeInt(arr.length);

            for (double[] row : arr) {
                dest.writeDoubleArray(row);
            }
        } else {
            dest.writeInt(-1);
        }
    }
}
