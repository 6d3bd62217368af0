/*
 * Test harness that does the host's part for the module. It builds a React application context, an
 * AppContext, the module and its definition, and runs OnCreate before any call. call invokes a
 * function by name and act runs DocumentActionFunction directly; both return an Answer that
 * records a resolve, a reject or a synchronous throw. run is a command-line entry: system
 * properties choose the call, an optional follow-up call and a dialog press, and it prints what
 * happened and keeps the cache files.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;

import expo.modules.kotlin.AppContext;
import expo.modules.kotlin.Promise;
import expo.modules.kotlin.modules.ModuleDefinitionData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does the host's part for XidocxModule under Robolectric: an Activity, the AppContext, the
 * module's definition and OnCreate, then one call by name. Started as
 * mvn -q test -Dtest=XidocxHost -Dcall=NAME -Dargs='JSON array'.
 */
@RunWith(RobolectricTestRunner.class)
public class XidocxHost {
    /**
     * Null when the host was started without an activity.
     */
    public Activity activity;
    public ReactApplicationContext context;
    public XidocxModule module;
    private ModuleDefinitionData definition;

    /**
     * Order matters here: the module needs its AppContext before definition() is read, and
     * OnCreate runs before any call, which is where ModuleTest expects the crash-record work to
     * happen.
     */
    public static XidocxHost start(boolean withActivity) {
        XidocxHost host = new XidocxHost();
        // setup() takes the activity through create, start and resume, so it is in the foreground.
        host.activity = withActivity ? Robolectric.buildActivity(Activity.class).setup().get() : null;
        host.context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        host.module = new XidocxModule();
        host.module.setAppContext(new AppContext(host.context, host.activity));
        host.definition = host.module.definition();
        host.definition.getOnCreate().invoke();
        return host;
    }

    public Answer call(String name, Object... args) {
        // The arguments go in as a list, the way JavaScript's arguments arrive.
        return settle(answer -> definition.call(name, Arrays.asList(args), answer));
    }

    /** Runs DocumentActionFunction's kind straight, as the module runs kinds 3 to 5. */
    public Answer act(int kind, Object... args) {
        return settle(answer -> new DocumentActionFunction(module, kind).invoke(args, answer));
    }

    /**
     * An exception thrown during the call is stored in thrown instead of escaping. Idling the main
     * looper then runs tasks queued there, so work the call posted to the main thread has run
     * before the answer is read.
     */
    private static Answer settle(Consumer<Answer> run) {
        Answer answer = new Answer();
        try {
            run.accept(answer);
        } catch (Throwable thrown) {
            answer.thrown = thrown;
        }
        ShadowLooper.idleMainLooper();
        return answer;
    }

    /** The promise handed to the module: it keeps what the call settled. */
    public static final class Answer implements Promise {
        /**
         * Set by resolve or reject; an exception alone leaves it false.
         */
        public boolean settled;
        public Object value;
        public String code;
        public String message;
        public Throwable thrown;

        @Override
        public void resolve(Object value) {
            this.settled = true;
            this.value = value;
        }

        @Override
        public void reject(String code, String message, Throwable cause) {
            this.settled = true;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            // A throw is reported first, then a rejection. Otherwise the answer is the resolved
            // value wrapped as JSON, or pending if nothing settled it.
            if (thrown != null) {
                return "threw: " + thrown;
            }
            if (code != null) {
                return "rejected: " + code + " " + message;
            }
            return settled ? "resolved: " + JSONObject.wrap(value) : "pending";
        }
    }

    /**
     * -Dthen=NAME calls NAME with the first call's result; -Dpress=N answers a dialog the call shows
     * (-1 OK, -2 Cancel, 0 and up a list item). The app's cache dir is copied to target/start.
     */
    @Test
    public void run() throws Exception {
        String call = System.getProperty("call");
        // Without -Dcall the test returns at once, so a normal test run passes over it.
        if (call == null) {
            return;
        }
        // Starts with an activity so calls that show dialogs or start activities have one.
        XidocxHost host = start(true);
        List<Object> args = (List<Object>) fromJson(new JSONArray(System.getProperty("args", "[]")));
        Answer answer = host.call(call, args.toArray());
        // The follow-up runs only when the first call gave a value; the first answer is printed
        // before it is replaced.
        if (System.getProperty("then") != null && answer.value != null) {
            System.out.println(answer);
            answer = host.call(System.getProperty("then"), answer.value);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = Shadows.shadowOf(dialog);
            System.out.println("shown: " + shown.getTitle() + " " + (shown.getMessage() != null ? shown.getMessage() : Arrays.toString(shown.getItems())));
            // The default -2 presses Cancel; -1 and -2 are DialogInterface's BUTTON_POSITIVE and
            // BUTTON_NEGATIVE values, which getButton takes.
            int press = Integer.parseInt(System.getProperty("press", "-2"));
            if (press < 0) {
                dialog.getButton(press).performClick();
            } else {
                shown.clickOnItem(press);
            }
            // Lets whatever the click posted run before the answer is printed.
            ShadowLooper.idleMainLooper();
        }
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            // A chooser intent carries the intent it wraps in EXTRA_INTENT; that intent and its
            // clip data are printed as well.
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("started: " + started.toUri(0) + (shared != null ? " " + shared.toUri(0) + " " + shared.getClipData() : ""));
        }
        System.out.println(answer);
        // The path is relative to the working directory the test runs in.
        File kept = new File("target/start");
        kept.mkdirs();
        for (File file : host.context.getCacheDir().listFiles()) {
            Files.copy(file.toPath(), new File(kept, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // JSON arrays become lists, objects maps, and numbers Double, as JavaScript sends them.
    private static Object fromJson(Object json) throws Exception {
        // Recurses into arrays and objects, so nested values are converted at every depth.
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            // Adapts keys() from an Iterator to an Iterable so the for-each can use it;
            // LinkedHashMap keeps the JSON key order.
            for (String key : (Iterable<String>) object::keys) {
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        // JSONObject.NULL becomes Java null, while strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
