package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * A physical input device, such as a beacon, belonging to a department.
 */
public class ProximiioInput extends ProximiioNetworkObject {
	static final double DEFAULT_HEIGHT = 2.0;

	public static final Parcelable.Creator<ProximiioInput> CREATOR
		= new Parcelable.Creator<ProximiioInput>() {
		public ProximiioInput createFromParcel(Parcel in) {
			return new ProximiioInput(in);
		}

		public ProximiioInput[] newArray(int size) {
			return new ProximiioInput[size];
		}
	};

	/**
	 * Type of underlying physical hardware device.
	 */
	public enum InputType {
		IBEACON(1),
		EDDYSTONE(2),
		CUSTOM(3),
		GENERIC_BLE(4);

		private final int value;

		InputType(int value) {
			this.value = value;
		}

		final int toInt() {
			return value;
		}

		static InputType fromInt(int value) {
			// Codes are 1-based and map by declaration order: 1 gives IBEACON and 4 gives
			// GENERIC_BLE. A code of 0 or above 4 throws ArrayIndexOutOfBoundsException, and
			// reordering the constants changes the mapping.
			return InputType.values()[value-1];
		}
	}

	private InputType type;
	private double lat, lon;
	private double height;
	private @Nullable ProximiioBLEDeviceFilter deviceFilter;

	/**
	 * The read order after super must match writeToParcel exactly: type, lat, lon, deviceFilter,
	 * height.
	 */
	private ProximiioInput(Parcel in) {
		super(in);

		type = InputType.fromInt(in.readInt());
		lat = in.readDouble();
		lon = in.readDouble();
		deviceFilter = in.readParcelable(ProximiioBLEDeviceFilter.class.getClassLoader());
		height = in.readDouble();
	}

	@Override public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(type.toInt());
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeParcelable(deviceFilter, flags);
		out.writeDouble(height);
	}

	/**
	 * Gets the type of underlying physical hardware device.
	 * @return Input type for the physical hardware device.
	 */
	public InputType getInputType() {
		return type;
	}
	/**
	 * Gets the latitude of the input.
	 * @return Latitude of the input.
	 */
	public double getLat() {
		return lat;
	}
	/**
	 * Gets the longitude of the input.
	 * @return Longitude of the input.
	 */
	public double getLon() {
		return lon;
	}
	/**
	 * Gets the height the input is at. Defaults to {@link #DEFAULT_HEIGHT} when none was given.
	 * @return Height of the input.
	 */
	public double getHeight() {
		return height;
	}
	/**
	 * Gets the custom {@link ProximiioBLEDeviceFilter} for this input, if any.
	 * @return Custom definition for the hardware BLE input device.
	 */
	public @Nullable ProximiioBLEDeviceFilter getDeviceFilter() {
		return deviceFilter;
	}

	ProximiioInput(String name, @Nullable String departmentID, String id, InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter, @Nullable Double height) {
		super(id, departmentID, ObjectType.INPUTS, name);

		init(type, lat, lon, deviceFilter, height);
	}

	@Override
	boolean update(ProximiioNetworkObject newObject) {
		if (newObject instanceof ProximiioInput) {
			ProximiioInput input = (ProximiioInput)newObject;
			// Only fields of another input are copied. Any other object type is left to the
			// superclass.
			init(input.type, input.lat, input.lon, input.deviceFilter, input.height);
		}

		return super.update(newObject);
	}

	private void init(InputType type, double lat, double lon, @Nullable ProximiioBLEDeviceFilter deviceFilter, @Nullable Double height) {
		this.type = type;
		this.lat = lat;
		this.lon = lon;
		this.deviceFilter = deviceFilter;
		// A missing height becomes DEFAULT_HEIGHT, 2.0.
		this.height = height != null ? height : DEFAULT_HEIGHT;
		// The description is the lowercased type name, for example "ibeacon".
		this.setDescription(type.toString().toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Gets the place this input resides in.
	 * @return Place this input belongs to.
	 */
	public @Nullable ProximiioPlace getPlace() {
		// Assumes the ancestor chain runs department, floor, place, the same chain getFloor and
		// getDepartment index into.
		return (ProximiioPlace)getParents(3)[2];
	}
	/**
	 * Gets the floor this input is on.
	 * @return Floor this input belongs to.
	 */
	public @Nullable ProximiioFloor getFloor() {
		return (ProximiioFloor)getParents(2)[1];
	}
	/**
	 * Gets the department this input is on.
	 * @return Department this input belongs to.
	 */
	public @Nullable ProximiioDepartment getDepartment() {
		return (ProximiioDepartment)getParent();
	}
}
