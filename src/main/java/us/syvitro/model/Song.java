/*
 * Holds one audio row's fields, all fixed by the constructor, plus two mutable fields: a selection
 * flag changed through setSelected, and the member-row id that MediaStoreUtils.getSongs fills in
 * for songs read from a playlist or genre members uri.
 */
package us.syvitro.model;

/**
 * One audio row of the media library.
 */
public class Song {

    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    private final long artistId;
    private final long albumId;
    private final long duration;
    private final String path;
    private final int track;
    private final int year;
    /**
     * Starts false and is never reset here, so every list that holds this same Song object sees
     * the same flag.
     */
    private boolean selected;
    /**
     * Stays 0 unless setMemberId is called; getSongs calls it only when the query uri has a
     * "members" path segment, so a song read from the plain media table keeps 0.
     */
    private long memberId;

    public Song(long id, String title, String artist, String album, long artistId, long albumId,
                long duration, String path, int track, int year) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.artistId = artistId;
        this.albumId = albumId;
        this.duration = duration;
        this.path = path;
        this.track = track;
        this.year = year;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public int getTrack() {
        return track;
    }

    public int getYear() {
        return year;
    }

    /** The member row's own id, for a song read from a playlist's or a genre's members. */
    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
