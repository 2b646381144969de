package us.syvitro.model;

/**
 * An artist: the header of the artist page and an artist row of the search results.
 */
public class ArtistQuery {

    private final long id;
    private String name;
    private int count;

    public ArtistQuery(long id) {
        this.id = id;
    }

    public ArtistQuery(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setArtistName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
