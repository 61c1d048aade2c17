package com.quanevel.mobrookfone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.quanevel.mobrookfone.contacts.DialFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.contacts.ContactsStandInProvider;
import standin.sip.SipSwitch;
import standin.web.WebApiStandIn;

/**
 * Android's part around the app in Robolectric, for the start and the tests: the stand-in SIP
 * switch and web API on loopback ports, the contacts provider, the permissions a user grants, the
 * app pointed at the web API, and the activity and service starts that Android carries out.
 */
public class Host {

    /** The stand-in servers run once for the whole run, like the operator's servers. */
    public static SipSwitch sipSwitch;
    public static WebApiStandIn webApi;

    public final App_Sip_On app = (App_Sip_On) RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** Intents for other apps (contact editor, share sheet, settings), which are not started here. */
    public final List<Intent> external = new ArrayList<>();
    /** Called with each activity the host brings to the screen (the start draws it). */
    public Consumer<Activity> onShow;

    public Host() throws Exception {
        if (sipSwitch == null) {
            sipSwitch = new SipSwitch("stubs/standin/sip/accounts.properties");
            sipSwitch.start(0);
            webApi = new WebApiStandIn(new File("stubs/standin/web"));
            webApi.setSwitchPort(sipSwitch.getPort());
            webApi.start(0);
        }
        // Each test is a new install and a new process, but the app's static fields outlive a test
        // in Robolectric: a number handed to the dial pad must not reach the next one.
        DialFragment.savedNumber = null;
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO);
        app.saveServerUrl(app, "https://127.0.0.1:" + webApi.getPort() + WebApiStandIn.BASE_PATH);
    }

    /** Starts the launcher activity the way Android does and runs until the main screen shows. */
    public MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Splash_Activity.class);
        show(Robolectric.buildActivity(Splash_Activity.class, launcher).setup());
        runUntil("the main screen", () -> top() instanceof MainActivity);
        run(Duration.ofMillis(200));
        return (MainActivity) top();
    }

    public Activity top() {
        return activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the app for the given time of its clock. */
    public void run(Duration time) {
        for (long t = 0; t < time.toMillis(); t += 50) {
            step();
        }
    }

    /** Runs the app until the condition holds, failing after 20 seconds of real time. */
    public void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** One turn: the main looper for 50 ms of app time, then what the app asked Android to do. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(classOf(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        ShadowActivity.IntentForResult started;
        while (!activities.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            startActivity(started.intent);
        }
        finishActivities();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void startService(Intent intent) {
        Class<? extends Service> cls = classOf(intent).asSubclass(Service.class);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void startActivity(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls = classOf(intent).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = activities.peek();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && below.get().getClass() == cls) {
            below.newIntent(intent);
            return;
        }
        below.pause();
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup();
        windowShown(below.stop(), false);
        show(next);
    }

    private void show(ActivityController<? extends Activity> controller) {
        activities.push(controller);
        windowShown(controller, true);
        if (onShow != null) {
            onShow.accept(controller.get());
        }
    }

    /**
     * Finished activities are destroyed; the one that comes to the top again is restarted and
     * resumed. Every activity but the top one is stopped.
     */
    private void finishActivities() {
        ActivityController<? extends Activity> top = activities.peek();
        for (ActivityController<? extends Activity> controller : activities.toArray(new ActivityController[0])) {
            if (controller.get().isFinishing()) {
                activities.remove(controller);
                (controller == top ? controller.pause().stop() : controller).destroy();
            }
        }
        if (top != null && !activities.contains(top) && !activities.isEmpty()) {
            windowShown(activities.peek().restart(), true);
            activities.peek().resume();
        }
    }

    /** The window manager's part: an activity's window shows while it is started. */
    private static void windowShown(ActivityController<? extends Activity> controller, boolean shown) {
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(shown);
    }

    private Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
