package cloud.torviria.nasseralghamidi;

/** Holds the podcast's playlist, read from its feed by Podcast26186, for the episode screen. */
public class Podcast26186_PlaylistManager {
    private static Playlist currentPlaylist;

    public static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
