package us.syvitro.model;

/**
 * The header row above a track list: what the list shows and how many songs it holds. The type
 * tells the source: 2 album, 3 artist, 4 genre, 5 playlist, 6 folder.
 */
public class SongHeader {

    private String title;
    private String subtitle;
    private String songCountText;
    private int type;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSongCountText() {
        return songCountText;
    }

    public void setSongCountText(String songCountText) {
        this.songCountText = songCountText;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
