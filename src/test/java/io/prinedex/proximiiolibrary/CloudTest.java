package io.prinedex.proximiiolibrary;

import org.json.JSONObject;
import org.junit.Before;

/**
 * A test of the SDK's jobs against the stand-in cloud server, with an account of its own.
 */
abstract class CloudTest {
    final Host host = new Host();
    final Recorder recorder = new Recorder();
    Cloud.Account account;

    @Before
    public void createAccount() throws Exception {
        Host.resetStorage();
        account = new Cloud.Account();
    }

    /**
     * Logs in to the account, whose first application has these settings, and waits until its
     * data is loaded and the SDK's background work has settled.
     */
    void login(String application, JSONObject settings) throws Exception {
        account.create("applications", Cloud.application(application).put("settings", settings));
        host.start(null, recorder).setLogin(account.email, account.password);
        Host.await(() -> recorder.has("itemsLoaded"));
        Host.settle();
    }

    /**
     * The service stops, and starts again without network, resuming the saved login from the
     * local store. Returns what the new start's listener heard.
     */
    Recorder restartOffline() {
        host.stop();
        Host offline = new Host();
        offline.online = false;
        Recorder later = new Recorder();
        offline.start(null, later).trySavedLogin();
        Host.await(() -> later.has("itemsLoaded"));
        return later;
    }
}
