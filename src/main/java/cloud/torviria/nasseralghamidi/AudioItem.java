package cloud.torviria.nasseralghamidi;

import android.os.Parcel;
import android.os.Parcelable;

/** One episode of a playlist. duration is in seconds. */
public class AudioItem implements Parcelable {
    public String fileUri = "";
    public String title = "";
    public String description;
    public String dateText = "";
    public int duration;
    public String author = "";
    public String subtitle = "";

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        fileUri = in.readString();
        title = in.readString();
        description = in.readString();
        dateText = in.readString();
        duration = in.readInt();
        author = in.readString();
        subtitle = in.readString();
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && fileUri != null && fileUri.equals(other.fileUri);
    }

    /** A remote file that can be stored in the audio cache. */
    public boolean isDownloadable() {
        return fileUri != null && (fileUri.startsWith("http://") || fileUri.startsWith("https://"));
    }

    /** A file on this device. */
    public boolean isLocal() {
        return fileUri != null && (fileUri.startsWith("/") || fileUri.startsWith("file:"));
    }

    /** A live stream, which has no length to download. */
    public boolean isLive() {
        return false;
    }

    public boolean isStreamOnly() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileUri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(dateText);
        out.writeInt(duration);
        out.writeString(author);
        out.writeString(subtitle);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
