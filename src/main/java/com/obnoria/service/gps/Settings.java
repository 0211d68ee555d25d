package com.obnoria.service.gps;

import android.os.Parcel;
import android.os.Parcelable;

public class Settings implements Parcelable {
    public boolean enabled = false;
    public int interval = 120000;
    public int onMinutes = 0;
    public int offMinutes = 0;
    public String login = null;
    public String password = null;
    public String userAgent = null;
    public int sendInterval = 0;
    public String sendUrl = DEFAULT_SEND_URL;
    public boolean useInternetTime = false;
    public int restartInterval = 60;

    public static final String DEFAULT_SEND_URL = "http://gps.tracker.example/gps.php";

    public Settings(Parcel in) {
        readFromParcel(in);
    }
    public Settings() {
    }

    public static final Creator CREATOR = new Creator() {

        public Settings createFromParcel(Parcel in) {
            return new Settings(in);
        }

        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeInt(interval);
        dest.writeByte((byte) 0); // unused byte
        dest.writeByte((byte) 0); // unused byte
        dest.writeInt(onMinutes);
        dest.writeInt(offMinutes);
        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(userAgent);
        dest.writeInt(sendInterval);
        dest.writeInt(restartInterval);
        dest.writeString(sendUrl);
        dest.writeByte((byte) (useInternetTime ? 1 : 0));
    }

    private void readFromParcel(Parcel in) {
        enabled = in.readByte() == 1;
        interval = in.readInt();
        in.readByte(); // unused byte
        in.readByte(); // unused byte
        onMinutes = in.readInt();
        offMinutes = in.readInt();
        login = in.readString();
        password = in.readString();
        userAgent = in.readString();
        sendInterval = in.readInt();
        restartInterval = in.readInt();
        sendUrl = in.readString();
        useInternetTime = in.readByte() == 1;
    }

    @Override
    public String toString() {
        return "enabled=" + enabled + ", interval=" + interval + ", onMinutes=" + onMinutes + ", offMinutes=" + offMinutes
                + ", login=" + login + ", password=******, userAgent=" + userAgent + ", sendInterval=" + sendInterval
                + ", sendUrl=" + sendUrl + ", restartInterval=" + restartInterval + ", useInternetTime=" + useInternetTime;
    }

    public int describeContents() {
        return 0;
    }
}
