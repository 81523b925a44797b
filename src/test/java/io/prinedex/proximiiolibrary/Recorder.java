/*
 * Records listener callbacks for tests. Every override goes through record, which appends a
 * readable string to events and stores a chosen value in last under the event name. Tests poll has
 * with exact strings, such as "addedPlace Hall" or "loggedIn true", to wait for a callback. They
 * read last to get the object the callback carried. Nothing is ever cleared, so the history grows
 * for the whole life of the recorder.
 */
package io.prinedex.proximiiolibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An app's listener that writes down each event as "event detail", and keeps the last value of
 * each event.
 */
class Recorder extends ProximiioListener {
    /**
     * Strings in arrival order, duplicates kept, as "name" or "name detail", with the detail
     * turned into text by string concatenation.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Holds only the latest value per event name. The value can differ from the detail, e.g.
     * loggedIn stores auth while its string shows the online flag.
     */
    final Map<String, Object> last = new HashMap<>();

    private void record(String event, Object value, Object detail) {
        // A null detail leaves the bare name, so changedFloor(null) records "changedFloor".
        events.add(detail != null ? event + " " + detail : event);
        last.put(event, value);
    }

    /**
     * Compares whole strings exactly, so a partial or differently formatted detail never matches.
     */
    boolean has(String event) {
        return events.contains(event);
    }

    @SuppressWarnings("unchecked")
    <T> T last(String event) {
        return (T) last.get(event);
    }

    @Override public void loggedIn(boolean online, String auth) { record("loggedIn", auth, online); }
    @Override public void loginFailed(LoginError reason) { record("loginFailed", reason, reason); }
    @Override public void registered() { record("registered", null, null); }
    @Override public void registrationFailed(RegistrationError reason) { record("registrationFailed", reason, reason); }
    @Override public void geofenceEnter(ProximiioGeofence geofence) { record("geofenceEnter", geofence, geofence.getName()); }
    /**
     * The stored value is the dwell time and not the geofence.
     */
    @Override public void geofenceExit(ProximiioGeofence geofence, Long dwellMs) { record("geofenceExit", dwellMs, geofence.getName()); }
    /**
     * No detail is given, so has("position") matches, and last returns {lat, lon, accuracy}.
     */
    @Override public void position(double lat, double lon, double accuracy) { record("position", new double[]{lat, lon, accuracy}, null); }
    /**
     * The detail joins the MAC and the registered flag with a space.
     */
    @Override public void foundDevice(ProximiioBLEDevice device, boolean registered) { record("foundDevice", device, device.getMAC() + " " + registered); }
    @Override public void lostDevice(ProximiioBLEDevice device, boolean registered) { record("lostDevice", device, device.getMAC() + " " + registered); }
    @Override public void addedPlace(ProximiioPlace place) { record("addedPlace", place, place.getName()); }
    @Override public void updatedPlace(ProximiioPlace place) { record("updatedPlace", place, place.getName()); }
    @Override public void removedPlace(ProximiioPlace place) { record("removedPlace", place, place.getName()); }
    @Override public void addedFloor(ProximiioFloor floor) { record("addedFloor", floor, floor.getName()); }
    @Override public void updatedFloor(ProximiioFloor floor) { record("updatedFloor", floor, floor.getName()); }
    @Override public void removedFloor(ProximiioFloor floor) { record("removedFloor", floor, floor.getName()); }
    @Override public void addedDepartment(ProximiioDepartment department) { record("addedDepartment", department, department.getName()); }
    @Override public void updatedDepartment(ProximiioDepartment department) { record("updatedDepartment", department, department.getName()); }
    @Override public void removedDepartment(ProximiioDepartment department) { record("removedDepartment", department, department.getName()); }
    @Override public void addedInput(ProximiioInput input) { record("addedInput", input, input.getName()); }
    @Override public void updatedInput(ProximiioInput input) { record("updatedInput", input, input.getName()); }
    @Override public void removedInput(ProximiioInput input) { record("removedInput", input, input.getName()); }
    @Override public void addedGeofence(ProximiioGeofence geofence) { record("addedGeofence", geofence, geofence.getName()); }
    @Override public void updatedGeofence(ProximiioGeofence geofence) { record("updatedGeofence", geofence, geofence.getName()); }
    @Override public void removedGeofence(ProximiioGeofence geofence) { record("removedGeofence", geofence, geofence.getName()); }
    @Override public void addedApplication(ProximiioApplication application) { record("addedApplication", application, application.getName()); }
    @Override public void updatedApplication(ProximiioApplication application) { record("updatedApplication", application, application.getName()); }
    @Override public void removedApplication(ProximiioApplication application) { record("removedApplication", application, application.getName()); }
    /**
     * The two output overloads use different names, so a test can check the JSON and the raw text
     * apart.
     */
    @Override public void output(JSONObject json) { record("outputJSON", json, json); }
    @Override public void output(String raw) { record("outputRaw", raw, raw); }
    /**
     * A null floor is allowed and records the bare name.
     */
    @Override public void changedFloor(ProximiioFloor floor) { record("changedFloor", floor, floor != null ? floor.getName() : null); }
    @Override public void changedDepartment(ProximiioDepartment department) { record("changedDepartment", department, department != null ? department.getName() : null); }
    @Override public void itemsLoaded() { record("itemsLoaded", null, null); }
    @Override public void activatedApplication(ProximiioApplication application) { record("activatedApplication", application, application.getName()); }
    @Override public void deviceStill() { record("deviceStill", null, null); }
    @Override public void deviceMoving() { record("deviceMoving", null, null); }
}
