/*
 * Holds one location fix that Realm stores with its time in seconds as the primary key, and that
 * can be passed through a Parcel. fromLocation and toLocation convert between Location and
 * Position. writeToParcel and the Parcel constructor must read and write the fields in the same
 * order. The isSos and isAssist flags are what ClientController checks to hold back positions
 * until the server answers.
 */
package net.quasanor.prometheus.gelios_tracker_core.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

public @RealmClass
class Position extends RealmObject implements Parcelable {

    /**
     * Android rebuilds instances through this; each one goes through the protected Parcel
     * constructor.
     */
    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };
    /**
     * Time in seconds, not milliseconds: fromLocation divides by 1000 and toLocation multiplies
     * back. The same value is the id sent to the server and matched in its answers.
     */
    @PrimaryKey
    private long time;
    private double latitude;
    private double longitude;
    private double altitude;
    private float speed;
    private float bearing;
    /**
     * Changed only through setSend; copy and toLocation do not carry it.
     */
    private boolean isSend;
    private String provider;
    /**
     * When either flag is set, ClientController.sendPosition records this position's time as
     * pending and ignores later positions until the matching answer.
     */
    private boolean isSos = false;
    private boolean isAssist = false;

    /**
     * Realm needs a public no-argument constructor. This one leaves provider as an empty string
     * rather than null.
     */
    public Position() {
        this.isSos = false;
        this.isAssist = false;
        this.time = 0;
        this.latitude = 0;
        this.longitude = 0;
        this.altitude = 0;
        this.speed = 0;
        this.bearing = 0;
        this.isSend = false;
        this.provider = "";
    }

    /**
     * Reads in exactly the order writeToParcel writes: long, three doubles, two floats, byte,
     * string, byte, byte. Each flag is a byte where only 1 means true. The first two flag
     * assignments are overwritten by the last two reads.
     */
    protected Position(Parcel in) {
        isSos = false;
        isAssist = false;
        time = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        altitude = in.readDouble();
        speed = in.readFloat();
        bearing = in.readFloat();
        isSend = in.readByte() == 1;
        provider = in.readString();
        isSos = in.readByte() == 1;
        isAssist = in.readByte() == 1;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean isSend) {
        this.isSend = isSend;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isSos() {
        return isSos;
    }

    public void setSos(boolean SOS) {
        isSos = SOS;
    }

    public boolean isAssist() {
        return isAssist;
    }

    public void setAssist(boolean ASSIST) {
        isAssist = ASSIST;
    }


    @Override
    public String toString() {
        return "Position{" +
                "time=" + time +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", isSend=" + isSend +
                ", provider=" + provider +
                ", SOS=" + isSos +
                ", ASSIST=" + isAssist +
                '}';
    }

    /**
     * The time is truncated from milliseconds to seconds, so 12345678 ms becomes 12345, and two
     * fixes in the same second share a primary key. Altitude is rounded to whole metres (101.6
     * gives 102). The isSend, SOS and assist flags stay false.
     */
    public static Position fromLocation(Location location) {
        Position position = new Position();
        position.setTime(location.getTime() / 1000);
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        position.setAltitude(Math.round(location.getAltitude()));
        position.setSpeed(location.getSpeed());
        position.setBearing(location.getBearing());
        position.setProvider(location.getProvider());
        return position;
    }

    /**
     * Inverse of fromLocation. The time comes back with zero milliseconds (12345 s becomes
     * 12345000 ms). The isSend, SOS and assist flags have no place in Location and are not
     * carried.
     */
    public static Location toLocation(Position position) {
        Location location = new Location("");
        location.setTime(position.getTime() * 1000);
        location.setLatitude(position.getLatitude());
        location.setLongitude(position.getLongitude());
        location.setAltitude(position.getAltitude());
        location.setSpeed(position.getSpeed());
        location.setBearing(position.getBearing());
        location.setProvider(position.getProvider());
        return location;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans go out as one byte each (1 or 0), because the reading constructor checks each flag
     * byte for 1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(altitude);
        dest.writeFloat(speed);
        dest.writeFloat(bearing);
        dest.writeByte((byte) (isSend ? 1 : 0));
        dest.writeString(provider);
        dest.writeByte((byte) (isSos ? 1 : 0));
        dest.writeByte((byte) (isAssist ? 1 : 0));
    }

    /**
     * Builds a new Position with every field but isSend, which stays false from the constructor,
     * so the copy counts as not yet sent.
     */
    public static Position copy(Position position) {
        Position copy = new Position();
        copy.setTime(position.getTime());
        copy.setLatitude(position.getLatitude());
        copy.setLongitude(position.getLongitude());
        copy.setAltitude(position.getAltitude());
        copy.setSpeed(position.getSpeed());
        copy.setBearing(position.getBearing());
        copy.setProvider(position.getProvider());
        copy.setSos(position.isSos());
        copy.setAssist(position.isAssist());
        return copy;
    }
}
