package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556992PageTest {
    private static final String P = "com.mivorio.dev614087.app999747.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private ActivityController<? extends MivorioActivity> page;
    private AudioService audio;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        services.add(c);
        cache = c.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ServiceController<AudioService> a = Robolectric.buildService(AudioService.class).create();
        services.add(a);
        audio = a.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
    }

    @After
    public void tearDown() {
        if (page != null)
            page.pause().stop().destroy();
        for (ServiceController<?> s : services)
            s.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the services the page started, as the system would
    void pump() {
        Intent intent;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            System.out.println("started " + intent.getAction() + " " + cls);
            if (intent.getAction() == null || intent.getAction().endsWith(".START"))
                continue; // a bind
            if (cls.equals(AudioService.class.getName()))
                audio.onStartCommand(intent, 0, 1);
            else if (cls.equals(AudioCacheService.class.getName()))
                cache.onStartCommand(intent, 0, 1);
            else if (cls.endsWith("_PlaylistManager")) {
                try {
                    @SuppressWarnings("unchecked")
                    ServiceController<? extends IntentService> m = Robolectric.buildService(
                            (Class<? extends IntentService>) Class.forName(cls), intent).create();
                    services.add(m);
                    java.lang.reflect.Method h = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    h.setAccessible(true);
                    h.invoke(m.get(), intent);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }

    // the page's saved playlist (its bundled, remote and live entries), so LOAD needs no feed
    void savePlaylist(String page, String folder) throws Exception {
        android.content.res.Resources r = app.getResources();
        String[] files = r.getStringArray(r.getIdentifier(page + "_track_files", "array", app.getPackageName()));
        String[] titles = r.getStringArray(r.getIdentifier(page + "_track_titles", "array", app.getPackageName()));
        String[] descriptions = r.getStringArray(r.getIdentifier(page + "_track_descriptions", "array", app.getPackageName()));
        String[] types = r.getStringArray(r.getIdentifier(page + "_track_types", "array", app.getPackageName()));
        int n = files.length - 1;
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(folder, null);
        b.folder = folder;
        b.activityClassName = P + page;
        Playlist list = b.addTracks(java.util.Arrays.copyOf(files, n), java.util.Arrays.copyOf(titles, n),
                java.util.Arrays.copyOf(descriptions, n), java.util.Arrays.copyOf(types, n)).build();
        new Playlist.PlaylistLoader(list).save(app, page + "_playlist.json");
    }

    MivorioActivity open(int tile) throws Exception {
        savePlaylist("Audio556992", "Audio556992/playlist_2");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle();
        ((RecyclerView) launcher.findViewById(R.id.launcher_grid)).getChildAt(tile).performClick();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        page = Robolectric.buildActivity(Audio556992.class, intent).setup();
        pump();
        return page.get();
    }

    @Test
    public void scratch() throws Exception {
        MivorioActivity a = open(2);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("rows " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()));
        a.findViewById(R.id.play).performClick();
        pump();
        System.out.println("state " + audio.getState() + " title " + ((TextView) a.findViewById(R.id.track_title)).getText()
          + " time " + ((TextView) a.findViewById(R.id.time_current)).getText() + "/" + ((TextView) a.findViewById(R.id.time_total)).getText()
          + " pause " + a.findViewById(R.id.pause).getVisibility() + " play " + a.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        System.out.println("time " + ((TextView) a.findViewById(R.id.time_current)).getText() + " vis " + a.findViewById(R.id.time_current).getVisibility());
        a.findViewById(R.id.pause).performClick();
        pump();
        System.out.println("state " + audio.getState() + " vis " + a.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("vis " + a.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        System.out.println("vis " + a.findViewById(R.id.time_current).getVisibility());
    }
}
