/*
 * Stand-in for the phone that hosts the app under Robolectric. Robolectric only records what the
 * app starts; the device does the rest as Android would: it runs each started service (an
 * IntentService's onHandleIntent on this thread), brings up each started activity, pausing and
 * destroying the one that finished, and runs the main looper, 10 ms a step, where the app's network callbacks,
 * broadcasts, loaders and ads arrive. Services of a held class stay recorded, not run.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public interface Condition {
        boolean met();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Set<String> held = new HashSet<>();
    private final List<Intent> heldIntents = new ArrayList<>();
    private final List<Class<?>> opened = new ArrayList<>();
    private ActivityController<? extends Activity> current;

    public void hold(Class<? extends Service> serviceClass) {
        held.add(serviceClass.getName());
    }

    // the intents of the held services that the app started
    public List<Intent> getHeldIntents() {
        return heldIntents;
    }

    // the launcher's tap on the app's icon
    public Activity launch() {
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (current != null) {
                current.pause().stop();
                if (current.get().isFinishing()) {
                    current.destroy();
                }
            }
            current = Robolectric.buildActivity(activityClass, intent).setup();
            opened.add(activityClass);
            return current.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // the classes of the activities brought up, in order
    public List<Class<?>> getOpened() {
        return opened;
    }

    public Activity getCurrentActivity() {
        return current == null ? null : current.get();
    }

    // runs what the app started and the main looper until the condition is met
    public void runUntil(Condition condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            step();
        }
    }

    // runs the main looper and what the app started until the activity of the given class is in front,
    // with no other asked for
    public <T extends Activity> T runUntilShown(final Class<T> activityClass) {
        runUntil(new Condition() {
            @Override
            public boolean met() {
                return activityClass.isInstance(getCurrentActivity())
                        && shadowOf(app).peekNextStartedActivity() == null;
            }
        });
        return activityClass.cast(getCurrentActivity());
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            run(service);
        }
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null && activity.getComponent() != null && activity.getComponent().getPackageName().equals(app.getPackageName())) {
            open(activity);
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void run(Intent intent) {
        String className = intent.getComponent().getClassName();
        if (held.contains(className)) {
            heldIntents.add(intent);
            return;
        }
        try {
            Class serviceClass = Class.forName(className);
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Robolectric.buildIntentService(serviceClass, intent).create().startCommand(0, 1);
            } else {
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
