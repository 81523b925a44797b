/*
 * Drives the SDK end to end as a host app would under Robolectric, against a CloudServer whose URL
 * reaches the SDK through a system property. It brings up ProximiioService, registers and logs in,
 * then creates a place, a floor, a department, an input and a geofence, and moves a custom input
 * position into and out of the geofence. One listener stores each callback's result in fields, and
 * waitFor polls those fields while it advances the main looper. The steps must run in this order,
 * because each add call takes as its parent the object that the previous callback delivered.
 */
package mx.talrolor.beefi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.prinedex.cloud.CloudServer;
import io.prinedex.proximiiolibrary.ProximiioAPI;
import io.prinedex.proximiiolibrary.ProximiioApplication;
import io.prinedex.proximiiolibrary.ProximiioDepartment;
import io.prinedex.proximiiolibrary.ProximiioFloor;
import io.prinedex.proximiiolibrary.ProximiioGeofence;
import io.prinedex.proximiiolibrary.ProximiioInput;
import io.prinedex.proximiiolibrary.ProximiioListener;
import io.prinedex.proximiiolibrary.ProximiioOptions;
import io.prinedex.proximiiolibrary.ProximiioPlace;
import io.prinedex.proximiiolibrary.ProximiioService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The SDK as an app uses it, run under Robolectric against the stand-in cloud server:
 * mvn -q -Pexample test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * The same credentials serve the SDK's register and setLogin calls and the direct HTTP login,
     * so the token belongs to the account the SDK registered.
     */
    private static final String EMAIL = "ada@example.com";
    private static final String PASSWORD = "secret";

    /**
     * Each of these is filled by the matching added callback, then read by a waitFor condition and
     * passed as the parent of the next add call.
     */
    private ProximiioPlace place;
    private ProximiioFloor floor;
    private ProximiioDepartment department;
    private ProximiioInput input;
    private ProximiioGeofence geofence;
    /**
     * Flags set by listener callbacks and polled by waitFor; left turns true only on a geofence
     * exit.
     */
    private boolean registered, loggedIn, loaded, left;

    /**
     * Callbacks that a later step depends on also store their argument or set a flag; the rest
     * only print.
     */
    private final ProximiioListener listener = new ProximiioListener() {
        @Override public void registered() { print("registered"); registered = true; }
        @Override public void loggedIn(boolean online, String auth) { print("logged in, online: " + online); loggedIn = true; }
        @Override public void activatedApplication(ProximiioApplication application) { print("activated application " + application.getName()); }
        @Override public void itemsLoaded() { print("items loaded"); loaded = true; }
        @Override public void addedPlace(ProximiioPlace added) { print("added place " + added.getName()); place = added; }
        @Override public void addedFloor(ProximiioFloor added) { print("added floor " + added.getName()); floor = added; }
        @Override public void addedDepartment(ProximiioDepartment added) { print("added department " + added.getName()); department = added; }
        @Override public void addedInput(ProximiioInput added) { print("added input " + added.getName()); input = added; }
        @Override public void addedGeofence(ProximiioGeofence added) { print("added geofence " + added.getName()); geofence = added; }
        // Both change callbacks can receive null, which prints as "none".
        @Override public void changedFloor(ProximiioFloor changed) { print("floor: " + (changed != null ? changed.getName() : "none")); }
        @Override public void changedDepartment(ProximiioDepartment changed) { print("department: " + (changed != null ? changed.getName() : "none")); }
        @Override public void position(double lat, double lon, double accuracy) { print("position " + lat + ", " + lon + " ±" + accuracy + " m"); }
        @Override public void geofenceEnter(ProximiioGeofence entered) { print("entered " + entered.getName()); }
        // dwell is a boxed Long printed as it is, so a null dwell prints "null".
        @Override public void geofenceExit(ProximiioGeofence exited, Long dwell) { print("left " + exited.getName() + " after " + dwell + " s"); left = true; }
    };

    @Test
    public void run() throws Exception {
        CloudServer cloud = new CloudServer();
        // Set before the service or the API object exists, so the SDK sees the local server's
        // address from the start.
        System.setProperty("prinedex.api", cloud.getURL());

        // The host's part: the system starts and binds the service, and reports the network.
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; onStartCommand arrives later, once the API has asked for
        // the service to be started.
        ServiceController<ProximiioService> service = Robolectric.buildService(ProximiioService.class).create();
        // Makes a bindService from the application for this component receive the service's own
        // binder, so the API connects to the service built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProximiioService.class), service.get().onBind(null));
        // Sent as sticky so that receivers registered afterwards still get the connectivity state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        ProximiioAPI proximiio = new ProximiioAPI("example", app, new ProximiioOptions().setNotificationTitle("Beefi is looking around"));
        proximiio.setListener(listener);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

        proximiio.register(EMAIL, PASSWORD, "Ada", "Lovelace", "Beefi Oy", "Finland", "Retail");
        waitFor("the registration", () -> registered);

        // The organization's first application, made as the web console would make it.
        String token = ((JSONObject) http("POST", cloud.getURL() + "core_auth/login", null, new JSONObject().put("email", EMAIL).put("password", PASSWORD))).getString("token");
        // Creates the organization's first application with empty settings, so the SDK has one to
        // activate when it logs in next.
        http("POST", cloud.getURL() + "core/applications", token, new JSONObject().put("name", "Beefi").put("type", "mobile").put("settings", new JSONObject()));

        proximiio.setLogin(EMAIL, PASSWORD);
        waitFor("the data to load", () -> loaded);
        // A moment for the realtime bus, which reports the changes below, to connect.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        proximiio.addPlace("Mall", 60.1700, 24.9400, "Mannerheimintie 1", null, null);
        waitFor("the place", () -> place != null);
        proximiio.addFloor("Ground floor", null, null, place, 0);
        waitFor("the floor", () -> floor != null);
        proximiio.addDepartment("Shoes", floor, null, null, null, null, null, null, null);
        waitFor("the department", () -> department != null);
        // The input sits at the same coordinates as the geofence centre set below, so its first
        // position falls inside the 20 m radius.
        proximiio.addInput("Kiosk", department, ProximiioInput.InputType.CUSTOM, 60.1701, 24.9401, null, null);
        waitFor("the input", () -> input != null);
        proximiio.addGeofence("Entrance", department, 60.1701, 24.9401, 20, null, null);
        waitFor("the geofence", () -> geofence != null);

        proximiio.customInputPosition(input.getID(), 60.1701, 24.9401, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Two seconds of real time pass between the two positions; the looper is idled once, but
        // its clock is not advanced.
        Thread.sleep(2000);
        // About 0.0049° of latitude (~545 m) and 0.0099° of longitude (~550 m at this latitude)
        // from the centre, so roughly 770 m away and far outside the 20 m geofence.
        proximiio.customInputPosition(input.getID(), 60.1750, 24.9500, 3);
        waitFor("the geofence exit", () -> left);

        // The SDK is destroyed before the server stops.
        proximiio.destroy();
        print("destroyed");
        cloud.stop();
    }

    private static void print(String event) {
        System.out.println("[example] " + event);
    }

    /**
     * Runs the main looper, and moves its clock on, until the condition holds; stops with an
     * error naming what it waited for when it never does.
     */
    private static void waitFor(String what, Supplier<Boolean> condition) throws InterruptedException {
        // The condition is checked before each round. Up to 1000 rounds of 100 ms of looper time
        // and a 10 ms real sleep allow 100 s of looper time and at least 10 s of real time.
        for (int i = 0; i < 1000 && !condition.get(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checked once more, because the loop also ends when it runs out of rounds.
        if (!condition.get()) {
            throw new IllegalStateException("Timed out waiting for " + what);
        }
        // Runs whatever the callback that satisfied the condition posted, before the caller moves
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever JSON value the reply body holds, object or array, and callers cast it; body
     * must be non-null because it is always written.
     */
    private static Object http(String method, String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on an error status, so a failed request
        // fails the run.
        return new JSONTokener(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
    }
}
