package com.mivorio.dev614087.app999747;

import static com.mivorio.dev614087.app999747.PageTestSupport.P;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio556991Test {
    private static final String PM = P + "Audio556991.PlaylistManager.broadcast.";
    private PageTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new PageTestSupport();
        support.serveFeeds();
        support.bindServices();
        PageTestSupport.registerDurations(10000);
    }

    @After
    public void tearDown() {
        support.tearDown();
    }

    @Test
    public void showsItsTracks() throws Exception {
        Audio556991 page = support.openFromLauncher(Audio556991.class);
        support.awaitBroadcast(PM + "PLAYLIST_EXPANDED");
        PageTestSupport.idle();
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
