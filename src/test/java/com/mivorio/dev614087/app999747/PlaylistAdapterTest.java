package com.mivorio.dev614087.app999747;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowThePlaylistAndPassTapsAndContextMenusOn() {
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test").addTracks(
                new String[] { "one.mp3", "http://localhost/two.mp3" }, new String[] { "One", "Two" },
                new String[] { "The first", "" }, new String[] { "asset", "remote" }).build();
        playlist.setCurrentIndex(1);

        final List<Integer> selected = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recycler = new RecyclerView(controller.get());
        recycler.setLayoutManager(new LinearLayoutManager(controller.get()));
        recycler.setAdapter(new PlaylistAdapter(controller.get(), new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackSelected(int position) {
                selected.add(position);
            }
        }, new PlaylistAdapter.TrackContextListener() {
            @Override
            public void onCreateItemContextMenu(android.view.ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio556991));
        controller.get().setContentView(recycler);
        controller.start().resume().visible();

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("One", ((TextView) first.findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("The first", ((TextView) first.findViewById(R.id.list_item_description)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.list_item_description).getVisibility());
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());

        second.performClick();
        first.showContextMenu();
        assertEquals(1, (int) selected.get(0));
        assertEquals(0, (int) menus.get(0));
    }
}
