package cloud.torviria.nasseralghamidi;

import java.util.ArrayList;
import java.util.List;

/**
 * The episodes a screen plays, the one the player is on (-1 when none) and the player's state.
 * className and classNamePart name the screen that set it up.
 */
public class Playlist {
    public final List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String className = "";
    public String classNamePart = "";
    private int currentIndex = -1;

    public int getSize() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same instance, or one set up by the same screen with the same episodes in order. */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || !className.equals(other.className) || other.getSize() != getSize()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }
}
