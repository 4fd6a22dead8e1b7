/*
 * A plain data record passed between screens and the player. The constructor defaults a missing
 * type to remote and derives stream from the type, and the is* methods read only the type.
 * toJson/fromJson and the Parcel methods carry the same eight stored fields; stream is not carried
 * and is rebuilt from the type on the way back in. hashCode uses only the address, which agrees
 * with equals because equal items have equal addresses.
 */
package com.mivorio.dev137436.app312524;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playlist entry: its address and metadata, and its kind, given by the track type word of the
 * resource arrays: "remote" (an episode file on a server), "live" (a live stream), "asset" (a file
 * in the app's assets, under the playlist's folder) or "local" (a file path on the device).
 * Sameness (isSameAs) is by address; equals compares every field, so a reloaded item whose metadata
 * changed is not equal although its address matches.
 */
public class AudioItem implements Parcelable {
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_LOCAL = "local";

    /** Whether the address is a live stream, which has no end and cannot be downloaded. */
    public enum Stream {
        ON_DEMAND,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String date;
    public String description;
    public String type;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Stream stream;

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null or "" type becomes remote, so an item built without a type is treated as an
        // on-demand server file.
        this.type = TextUtils.isEmpty(type) ? TYPE_REMOTE : type;
        // stream is fixed here from the type; assigning type later does not update it.
        this.stream = TYPE_LIVE.equals(this.type) ? Stream.LIVE : Stream.ON_DEMAND;
    }

    /** The item of nothing: it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** An address on a server (episode file or live stream). */
    public boolean isRemote() {
        // Live streams count as remote, which is why isDownloadable also checks stream.
        return TYPE_REMOTE.equals(this.type) || TYPE_LIVE.equals(this.type);
    }

    public boolean isLocal() {
        return TYPE_LOCAL.equals(this.type);
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(this.type);
    }

    /** A remote file that can be kept in the audio cache. */
    public boolean isDownloadable() {
        return isRemote() && !this.stream.isLive();
    }

    /** The same entry (same address), whatever its metadata. */
    public boolean isSameAs(AudioItem other) {
        // A null or empty own address never matches, so an item with no address is not the same
        // even as itself.
        return other != null && !TextUtils.isEmpty(this.uri) && this.uri.equals(other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same and a null and an item are not; otherwise the first item's
        // isSameAs decides, so isSame(empty(), empty()) is false.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // TextUtils.equals treats two nulls as equal; stream is left out because it follows from
        // type.
        return TextUtils.equals(this.uri, other.uri) && TextUtils.equals(this.title, other.title)
                && TextUtils.equals(this.artist, other.artist) && TextUtils.equals(this.album, other.album)
                && TextUtils.equals(this.date, other.date) && TextUtils.equals(this.description, other.description)
                && TextUtils.equals(this.type, other.type) && this.duration == other.duration;
    }

    @Override
    public int hashCode() {
        return this.uri != null ? this.uri.hashCode() : 0;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", this.uri);
        json.put("title", this.title);
        json.put("artist", this.artist);
        json.put("album", this.album);
        json.put("date", this.date);
        json.put("description", this.description);
        json.put("type", this.type);
        json.put("duration", this.duration);
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        // optString with a null fallback gives null for missing keys, and a missing type then
        // becomes remote in the constructor.
        AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                json.optString("description", null), json.optString("type", null));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.date = json.optString("date", null);
        // A missing duration reads as 0, the unknown value.
        item.duration = json.optInt("duration", 0);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The first four strings are written in constructor argument order so createFromParcel can
        // pass them straight to the constructor; the remaining fields must keep the same order on
        // both sides.
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.type);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.date);
        dest.writeInt(this.duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
