/*
 * Holds a text message that Realm stores with its time as the primary key, and that can be passed
 * through a Parcel. ClientController sends it with that time as the id, and the server's AM answer
 * names the same time. writeToParcel and the Parcel constructor must keep the same field order.
 */
package net.quasanor.prometheus.gelios_tracker_core.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

public @RealmClass
class TextMessage extends RealmObject implements Parcelable {
    /**
     * Used as the message id when sending, so two messages with the same time collide in Realm.
     */
    @PrimaryKey
    private long time;
    private String text;
    private String path;
    private boolean delivered;
    private String type;

    /**
     * Leaves text, path and type null and delivered false.
     */
    public TextMessage() {

    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }


    /**
     * Reads in the order writeToParcel writes: long, two strings, flag byte, string. Here any
     * nonzero byte means delivered.
     */
    protected TextMessage(Parcel in) {
        time = in.readLong();
        text = in.readString();
        path = in.readString();
        delivered = in.readByte() != 0;
        type = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeString(text);
        dest.writeString(path);
        dest.writeByte((byte) (delivered ? 1 : 0));
        dest.writeString(type);
    }

    @Override
    public String toString() {
        return "TextMessage{" +
                "time=" + time +
                ", text='" + text + '\'' +
                ", path='" + path + '\'' +
                ", delivered=" + delivered +
                ", type='" + type + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds messages through this, using the protected Parcel constructor.
     */
    public static final Creator<TextMessage> CREATOR = new Creator<TextMessage>() {
        @Override
        public TextMessage createFromParcel(Parcel in) {
            return new TextMessage(in);
        }

        @Override
        public TextMessage[] newArray(int size) {
            return new TextMessage[size];
        }
    };
}
