package uk.co.braratra.android.library.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreStandIn;
import standin.StoreStandIn;
import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.service.SDILockerUpdateService;
import uk.co.braratra.android.library.ui.SDIMain;


/**
 * Does the part of the system that Robolectric leaves out (with SDIServices, which runs the app's
 * services): it mounts the storage, launches the app and follows it from screen to screen. The
 * start and the tests run the app through it.
 */
public class SDIDevice {

    public final Application app = RuntimeEnvironment.getApplication();
    public final StoreStandIn store;

    public SDIDevice(boolean storageMounted) throws Exception {
        // Clears services and bindings left by an earlier device, so that each test starts with
        // none running.
        SDIServices.reset();
        // Each device gets storage of its own, empty
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("storage"));
        ShadowEnvironment.setExternalStorageState(storageMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        store = StoreStandIn.start();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The device starts off Wi-Fi; tests call setWifi(true) when they need it.
        setWifi(false);
        // Stands in for the player's decoder: each file plays for 200 s, or as set
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Paths are compared as DataSources, so a key must be the path the player is given.
            // Values are milliseconds, and the default is 200000, which is 200 s.
            for (Map.Entry<String, Integer> duration : durations.entrySet()) {
                if (DataSource.toDataSource(duration.getKey()).equals(source)) {
                    return new ShadowMediaPlayer.MediaInfo(duration.getValue(), 0);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(200000, 0);
        });
    }

    /**
     * Path to play length in milliseconds, filled by setDuration.
     */
    private final Map<String, Integer> durations = new HashMap<>();

    /**
     * Writes a music file on the storage and adds it to the MediaStore, as the media scanner
     * does; an album art image file, if named, is written too and given to the album.
     */
    public File addMusic(String path, String title, String artist, String album, int track, String albumArt) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The bytes are only a marker: the decoder is stubbed in the constructor, so their content
        // never reaches the player.
        Files.write(file.toPath(), (artist + " - " + title).getBytes(StandardCharsets.UTF_8));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.TRACK, track);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        if (albumArt != null) {
            File art = new File(Environment.getExternalStorageDirectory(), albumArt);
            // A blank 200 by 200 JPEG is enough, since only the file's presence and path matter.
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(image, "jpg", art);
            values.put(MediaStore.Audio.Albums.ALBUM_ART, art.getPath());
        }
        // This goes to the MediaStoreStandIn registered in the constructor.
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /**
     * Sends a broadcast as the system does: to the receivers registered for it and to the
     * manifest's receivers that the package manager resolves for it (Robolectric's own record of
     * the manifest's receivers leaves out their data schemes, so it matches none of them).
     */
    public void systemBroadcast(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        // A new receiver is built for each delivery through its no-argument constructor, so each
        // manifest receiver needs one.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        }
        idle();
    }

    /**
     * Sets how long the file at the path plays, in milliseconds.
     */
    public void setDuration(String path, int milliseconds) {
        durations.put(path, milliseconds);
    }

    /**
     * The running instance of the app's service, or null.
     */
    public <T extends Service> T service(Class<T> serviceClass) {
        return SDIServices.service(serviceClass);
    }

    /**
     * Runs the main looper until nothing is left to do.
     */
    public void idle() {
        // Stopping a finished service can post more work, so the looper runs again until none is
        // stopped.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (SDIServices.stopFinishedServices());
    }

    /**
     * Lets the given time pass on the main looper, as for the app's delayed work.
     */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idle();
    }

    /**
     * Signs in on the login form with the stand-in's account, as a user does, and waits for the
     * library to show.
     */
    public SDIMain signIn(SDIMain main) {
        login(main, store.email(), store.password());
        final ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewflipper);
        // Fails after 20 s if the library never shows.
        waitFor("the library", () -> flipper.getDisplayedChild() == SDIConstants.MAIN_VIEW);
        return main;
    }

    /**
     * Types the email and password on the login form and taps Login.
     */
    public void login(SDIMain main, String email, String password) {
        ((EditText) main.findViewById(R.id.email_edittext)).setText(email);
        ((EditText) main.findViewById(R.id.password_edittext)).setText(password);
        main.findViewById(R.id.login_button).performClick();
    }

    /**
     * Connects the phone to Wi-Fi, or leaves it on the mobile network only.
     */
    public void setWifi(boolean connected) {
        // Only the Wi-Fi entry is set; the mobile network entry is left as it was.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /**
     * Launches the app, signs in and lets the library sync.
     */
    public SDIMain synced() throws Exception {
        SDIMain main = signIn(this.<SDIMain>launch().get());
        awaitSync();
        return main;
    }

    /** The track files of the releases Paper Maps and Harbour Lights. */
    public static final String[] PAPER_MAPS_AND_HARBOUR_LIGHTS = {"CompassRose_30021.m4a", "EveryMile_30022.m4a",
            "LowTide_30011.mp3", "Breakwater_30012.mp3", "SignalFires_30013.mp3"};

    /**
     * Launches the app, signs in and lets the library sync, then puts the given track files on the
     * storage and refreshes, so that the sync finds them there.
     */
    public SDIMain syncedWith(String... trackFiles) throws Exception {
        SDIMain main = synced();
        // The folder the sync looks in for track files.
        File tracks = new File(Environment.getExternalStorageDirectory(), "MusicLocker/tracks");
        tracks.mkdirs();
        for (String name : trackFiles) {
            new File(tracks, name).createNewFile();
        }
        // Menu item id 3 is the refresh; if SDIMain's menu ids change, this must follow.
        shadowOf((Activity) main).clickMenuItem(3);
        awaitSync();
        return main;
    }

    /**
     * Taps a row of the list.
     */
    public void tap(ListView list, int position) {
        // A fresh row view is built for the click, so the row does not have to be on screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /**
     * Long-presses a row of the list and picks the item with the given title from the context
     * menu that the activity builds for it.
     */
    public void contextMenu(Activity activity, ListView list, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position)));
        MenuItem item = null;
        // If titles repeat, the last match wins. No match fails the test, rather than silently
        // doing nothing.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                item = menu.getItem(i);
            }
        }
        if (item == null) {
            throw new AssertionError("No " + activity.getString(title) + " in the context menu");
        }
        activity.onContextItemSelected(item);
        idle();
    }

    /**
     * Taps the preference in the settings list, as a user does.
     */
    public void clickPreference(PreferenceActivity preferences, String key) {
        // Rows are matched by identity. An unknown key taps nothing and only idles.
        Preference preference = preferences.findPreference(key);
        ListView list = preferences.getListView();
        ListAdapter adapter = preferences.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /**
     * Lets the sync that follows a sign-in run to its end.
     */
    public void awaitSync() {
        // Lets delayed work due within 2 s run first, then waits for the update service to stop.
        advance(Duration.ofSeconds(2));
        waitFor("the sync", () -> service(SDILockerUpdateService.class) == null);
    }

    /**
     * Lets the app's background threads work until the condition holds; fails after 20 s.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock time, since the app's background threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                // What the app posted before the condition held is handled too
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The short sleep gives the background threads time to get on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches the app as the launcher does.
     */
    public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        // Null if the app declares no launcher activity, which fails the next line.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<T> activityClass = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, launcher).setup();
        idle();
        return controller;
    }

    /**
     * Starts the activity that the given one asked for, as the system does.
     */
    public <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so each start can be followed
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /**
     * Hands a finished activity's result back to the one that started it.
     */
    public void returnResult(Activity to, ActivityController<? extends Activity> finished) {
        Activity child = finished.get();
        // The child's own intent is passed so that the result matches the request that started it.
        shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The child is torn down only after its result is delivered.
        finished.pause().stop().destroy();
        idle();
    }

    /**
     * The text of the given view in each row of the list, as its adapter fills the rows.
     */
    public static List<String> rows(ListView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The view with the given id must be a TextView in every row, or the cast fails.
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /**
     * The texts that the view shows, in screen order.
     */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden and gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field counts its hint as its text, as a user sees it.
            CharSequence text = textView.getText().length() != 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() != 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
