/*
 * Defines the callback surface for library events, such as login, registration, geofences,
 * positions, devices, item changes, floor and department changes, and motion. Every method has an
 * empty default body, so a subclass overrides only the events it needs. The only method that
 * returns a value is geofenceEventMetadata, which gives null unless it is overridden.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import org.json.JSONObject;

public abstract class ProximiioListener {
	public enum LoginError {
		LOGIN_FAILED,
		NETWORK_ERROR,
		UNKNOWN_ERROR
	}
	public enum RegistrationError {
		INVALID_EMAIL,
		EMAIL_ALREADY_REGISTERED,
		NETWORK_ERROR,
		UNKNOWN_ERROR,
		ORGANIZATION_ALREADY_REGISTERED
	}

	public void loggedIn(boolean online, String auth) {}
	public void loginFailed(LoginError reason) {}
	public void registered() {}
	public void registrationFailed(RegistrationError reason) {}
	public void geofenceEnter(ProximiioGeofence geofence) {}
	/**
	 * dwell_ms is nullable, so handlers must cope with a missing dwell time.
	 */
	public void geofenceExit(ProximiioGeofence geofence, @Nullable Long dwell_ms) {}
	public void position(double lat, double lon, double accuracy_meters) {}
	/**
	 * The registered flag tells the handler which kind of device it has been given, and it appears
	 * in both the found and the lost callback.
	 */
	public void foundDevice(ProximiioBLEDevice device, boolean registered) {}
	public void lostDevice(ProximiioBLEDevice device, boolean registered) {}
	public void addedPlace(ProximiioPlace place) {}
	public void updatedPlace(ProximiioPlace place) {}
	public void removedPlace(ProximiioPlace place) {}
	public void addedFloor(ProximiioFloor floor) {}
	public void updatedFloor(ProximiioFloor floor) {}
	public void removedFloor(ProximiioFloor floor) {}
	public void addedDepartment(ProximiioDepartment department) {}
	public void updatedDepartment(ProximiioDepartment department) {}
	public void removedDepartment(ProximiioDepartment department) {}
	public void addedInput(ProximiioInput input) {}
	public void updatedInput(ProximiioInput input) {}
	public void removedInput(ProximiioInput input) {}
	public void addedGeofence(ProximiioGeofence geofence) {}
	public void updatedGeofence(ProximiioGeofence geofence) {}
	public void removedGeofence(ProximiioGeofence geofence) {}
	public void addedApplication(ProximiioApplication application) {}
	public void updatedApplication(ProximiioApplication application) {}
	public void removedApplication(ProximiioApplication application) {}
	/**
	 * There are two output overloads, one for parsed JSON and one for raw text. A subclass
	 * overrides whichever form it wants.
	 */
	public void output(JSONObject json) {}
	public void output(String raw) {}
	/**
	 * The floor and department change callbacks take nullable arguments, so null must be handled.
	 */
	public void changedFloor(@Nullable ProximiioFloor floor) {}
	public void changedDepartment(@Nullable ProximiioDepartment department) {}
	public void itemsLoaded() {}
	public void activatedApplication(ProximiioApplication application) {}
	public void deviceStill() {}
	public void deviceMoving() {}

	/**
	 * The default implementation returns null. An override gets the position, geofence, dwell,
	 * input, event and event type for each geofence event and may return a JSONObject.
	 */
	public @Nullable JSONObject geofenceEventMetadata(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence geofence, @Nullable Long dwell_ms, @Nullable ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) { return null; }
}
