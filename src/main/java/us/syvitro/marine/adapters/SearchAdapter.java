/*
 * Binds a mixed list whose row type is chosen by each item's class, with one header row and one
 * shared result row for every other kind. Each kind picks its own artwork key, and playlists get
 * only the placeholder. The current query, set from outside, is matched without regard to case and
 * marked in bold in each title.
 */
package us.syvitro.marine.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import us.syvitro.liquidpro.R;
import us.syvitro.model.Album;
import us.syvitro.model.ArtistQuery;
import us.syvitro.model.Playlist;
import us.syvitro.model.Song;
import us.syvitro.model.SongHeader;
import us.syvitro.recycler.RecyclerAdapter;
import us.syvitro.utils.ArtworkKeys;

/**
 * Search results: a SongHeader (query, song count), then songs, albums, artists and playlists.
 * View types: 0 header, 1 playlist, 2 song, album or artist. The query is bold in the names; each
 * row has an option button. No artwork loads while the list scrolls.
 */
public class SearchAdapter extends RecyclerAdapter<Object> {

    private final Context context;
    private final RowArt art;
    /**
     * Starts empty, so titles show unmarked until setQuery is called. setQuery does not rebind, so
     * rows already on screen keep the old marking.
     */
    private String query = "";

    public SearchAdapter(Context context, List<Object> items, OnItemClickListener listener) {
        super(items, listener);
        this.context = context;
        this.art = new RowArt(context);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setScrolling(boolean scrolling) {
        // Resuming loads every row that was bound during the scroll.
        if (scrolling) {
            art.pause();
        } else {
            art.resume();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Anything that is neither a header nor a playlist, such as a song, album or artist, gets
        // type 2.
        return item instanceof SongHeader ? 0 : item instanceof Playlist ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Playlists (1) and the other results (2) both get a ResultHolder below; only the header
        // differs.
        if (viewType == 0) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_header, parent, false)) {
            };
        }
        ResultHolder h = new ResultHolder(inflater.inflate(R.layout.item_track, parent, false));
        // Hands the holder and its option button to the base adapter's click wiring.
        bindClicks(h, h.option);
        return h;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof SongHeader) {
            SongHeader header = (SongHeader) item;
            ((TextView) holder.itemView).setText(header.getTitle() + " · " + header.getSongCountText());
            return;
        }
        ResultHolder h = (ResultHolder) holder;
        String name;
        if (item instanceof Song) {
            Song song = (Song) item;
            name = song.getTitle();
            h.subtitle.setText(song.getArtist() + " · " + song.getAlbum());
            art.show(h.art, art.keyFor(song), song.getAlbum());
        } else if (item instanceof Album) {
            Album album = (Album) item;
            name = album.getName();
            h.subtitle.setText(album.getArtistName());
            art.show(h.art, album.getArtworkUri(), name);
        } else if (item instanceof ArtistQuery) {
            ArtistQuery artist = (ArtistQuery) item;
            name = artist.getName();
            h.subtitle.setText(artist.getCount() + " "
                    + context.getString(artist.getCount() == 1 ? R.string.song : R.string.songs));
            art.show(h.art, ArtworkKeys.forArtist(artist.getId(), name), name);
        } else {
            name = ((Playlist) item).getName();
            h.subtitle.setText("");
            // A null key leaves just the name's placeholder in the art view.
            art.show(h.art, null, name);
        }
        h.title.setText(marked(name));
    }

    /** The text with each occurrence of the query (any case) in bold. */
    private CharSequence marked(String text) {
        // The empty check keeps n above zero; with n at zero, i += n - 1 would cancel the loop's
        // i++ and the loop would never end.
        if (text == null || query.isEmpty()) {
            return text;
        }
        SpannableString s = new SpannableString(text);
        int n = query.length();
        for (int i = 0; i + n <= text.length(); i++) {
            if (text.regionMatches(true, i, query, 0, n)) {
                s.setSpan(new StyleSpan(Typeface.BOLD), i, i + n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Jumps past the match so spans never overlap: query "aa" in "aaa" bolds only
                // 0..2, and then i = 2 fails 2 + 2 <= 3.
                i += n - 1;
            }
        }
        return s;
    }

    /** A result row (the track row without drag handle and duration). */
    static final class ResultHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final View option;

        ResultHolder(View view) {
            super(view);
            view.findViewById(R.id.track_drag_handle).setVisibility(View.GONE);
            view.findViewById(R.id.track_duration).setVisibility(View.GONE);
            art = view.findViewById(R.id.track_art);
            title = view.findViewById(R.id.track_title);
            subtitle = view.findViewById(R.id.track_artist);
            option = view.findViewById(R.id.optionbutton);
        }
    }
}
