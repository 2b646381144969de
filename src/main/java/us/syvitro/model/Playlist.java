/*
 * Immutable value holding a playlist's id and display name, both fixed by the constructor.
 */
package us.syvitro.model;

/**
 * One playlist of the media library.
 */
public class Playlist {

    private final long id;
    private final String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
