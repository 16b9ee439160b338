package cloud.torviria.nasseralghamidi;

/** How the play button treats an episode that is not in the cache: stream it, or download it first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
