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
 * Search results: the header (a {@link SongHeader} with the query and the number of matching
 * songs), then songs, albums, artists and playlists. View types: 0 the header, 1 a playlist, 2 a
 * song, album or artist. Where the query occurs in a row's name it is set in bold. Each row has an
 * option button; rows and buttons are reported to the {@link RecyclerAdapter.OnItemClickListener}.
 * Artwork is not loaded while the list scrolls.
 */
public class SearchAdapter extends RecyclerAdapter<Object> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_PLAYLIST = 1;
    private static final int TYPE_ITEM = 2;

    private final Context context;
    private final RowArt art;
    private String query = "";

    public SearchAdapter(Context context, List<Object> items, OnItemClickListener listener) {
        super(items, listener);
        this.context = context;
        this.art = new RowArt(context);
    }

    /** The text to mark in the rows' names. */
    public void setQuery(String query) {
        this.query = query;
    }

    /** While scrolling, rows get placeholders; their art loads once scrolling stops. */
    public void setScrolling(boolean scrolling) {
        if (scrolling) {
            art.pause();
        } else {
            art.resume();
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof SongHeader) {
            return TYPE_HEADER;
        }
        return item instanceof Playlist ? TYPE_PLAYLIST : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_search_header, parent, false)) {
            };
        }
        ResultHolder holder = new ResultHolder(inflater.inflate(R.layout.item_search, parent, false));
        bindClicks(holder, holder.option);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        if (item instanceof SongHeader) {
            SongHeader header = (SongHeader) item;
            ((TextView) holder.itemView).setText(header.getTitle() + "  \u00b7  " + header.getSongCountText());
            return;
        }
        ResultHolder row = (ResultHolder) holder;
        if (item instanceof Song) {
            Song song = (Song) item;
            row.title.setText(marked(song.getTitle()));
            row.subtitle.setText(song.getArtist() + "  \u00b7  " + song.getAlbum());
            art.show(row.art, art.keyFor(song), song.getAlbum());
        } else if (item instanceof Album) {
            Album album = (Album) item;
            row.title.setText(marked(album.getName()));
            row.subtitle.setText(album.getArtistName());
            art.show(row.art, album.getArtworkUri(), album.getName());
        } else if (item instanceof ArtistQuery) {
            ArtistQuery artist = (ArtistQuery) item;
            row.title.setText(marked(artist.getName()));
            row.subtitle.setText(artist.getCount() + " "
                    + context.getString(artist.getCount() == 1 ? R.string.song : R.string.songs));
            art.show(row.art, ArtworkKeys.forArtist(artist.getId(), artist.getName()), artist.getName());
        } else {
            Playlist playlist = (Playlist) item;
            row.title.setText(marked(playlist.getName()));
            row.subtitle.setText("");
            art.show(row.art, null, playlist.getName());
        }
    }

    /** The text with every occurrence of the query (ignoring case) in bold. */
    private CharSequence marked(String text) {
        if (text == null || query.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        int length = query.length();
        for (int start = 0; start + length <= text.length(); start++) {
            if (text.regionMatches(true, start, query, 0, length)) {
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start += length - 1;
            }
        }
        return spannable;
    }

    /** A song, album, artist or playlist row. */
    static final class ResultHolder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView subtitle;
        final View option;

        ResultHolder(View view) {
            super(view);
            art = (ImageView) view.findViewById(R.id.search_art);
            title = (TextView) view.findViewById(R.id.search_title);
            subtitle = (TextView) view.findViewById(R.id.search_subtitle);
            option = view.findViewById(R.id.optionbutton);
        }
    }
}
