/*
 * Holds one album's id, name, artist name, artwork URI and song count, each set once by the
 * constructor and returned unchanged by its getter.
 */
package us.syvitro.model;

/**
 * One album row of the media library.
 */
public class Album {

    private final long id;
    private final String name;
    private final String artistName;
    private final String artworkUri;
    private final int songCount;

    /**
     * Stores every argument as given, with no null or range checks, so a null name or negative
     * count reaches the getters.
     */
    public Album(long id, String name, String artistName, String artworkUri, int songCount) {
        this.id = id;
        this.name = name;
        this.artistName = artistName;
        this.artworkUri = artworkUri;
        this.songCount = songCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getArtworkUri() {
        return artworkUri;
    }

    public int getSongCount() {
        return songCount;
    }
}
