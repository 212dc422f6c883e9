/*
 * Shows the six playlist pages as a grid of tiles and starts the page a tapped tile stands for.
 * The tile titles come from a string array resource, while the tile count and the page to open
 * come from PAGE_CLASSES, so both arrays are matched by position. Each holder's click listener
 * asks for the holder's current adapter position and passes it to openPage.
 */
package com.mivorio.dev614087.app999747;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The program's start: the six playlist pages as a grid of tiles; a tile opens its page.
public class LauncherActivity extends Activity {
    /**
     * Passed to ColumnGridLayoutManager as the grid's column count.
     */
    private static final int COLUMN_COUNT = 2;

    // the pages, in the order of R.array.launcher_page_titles (started by name)
    static final String[] PAGE_CLASSES = {
            "com.mivorio.dev614087.app999747.Audio556990",
            "com.mivorio.dev614087.app999747.Audio556991",
            "com.mivorio.dev614087.app999747.Audio556992",
            "com.mivorio.dev614087.app999747.Audio556993",
            "com.mivorio.dev614087.app999747.Audio556994",
            "com.mivorio.dev614087.app999747.Audio556996"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);

        RecyclerView grid = findViewById(R.id.launcher_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));
        grid.setAdapter(new PageAdapter(getResources().getStringArray(R.array.launcher_page_titles)));
    }

    private void openPage(int position) {
        Intent intent = new Intent();
        // Starts the page by class name; the name is resolved inside this app's package.
        intent.setClassName(this, PAGE_CLASSES[position]);
        startActivity(intent);
    }

    private final class PageAdapter extends RecyclerView.Adapter<TileHolder> {
        private final String[] titles;

        PageAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.launcher_tile, parent, false);
            final TileHolder holder = new TileHolder(tile);
            tile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than capturing it when the holder is
                    // created, because one holder is rebound to other positions as the grid
                    // recycles views.
                    openPage(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TileHolder holder, int position) {
            // The titles array must have at least as many entries as PAGE_CLASSES, because the
            // count comes from there.
            holder.title.setText(titles[position]);
        }

        @Override
        public int getItemCount() {
            // PAGE_CLASSES, not titles, sets the tile count.
            return PAGE_CLASSES.length;
        }
    }

    private static final class TileHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TileHolder(View tile) {
            super(tile);
            title = tile.findViewById(R.id.launcher_tile_title);
        }
    }
}
