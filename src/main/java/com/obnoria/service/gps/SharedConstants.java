package com.obnoria.service.gps;

public interface SharedConstants {
    public static String CALLBACK_TEXT = "callbackText";
}
