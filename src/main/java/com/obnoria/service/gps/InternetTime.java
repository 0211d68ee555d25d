package com.obnoria.service.gps;

import android.os.SystemClock;
import android.text.format.DateUtils;

import com.obnoria.helper.TimeHelper;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternetTime {
    private final static Logger logger = LoggerFactory.getLogger(InternetTime.class);
    private static final long REQUEST_THRESHOLD = DateUtils.HOUR_IN_MILLIS * 12;
    private final static int TIMEOUT = 5000;
    private static final String TIME_SERVER = "time.nist.gov";

    private static long delta;
    private static long requestedTime;

    public static long getTime() throws InternetTimeException {
        boolean requestAllowed = requestedTime == 0 || (SystemClock.elapsedRealtime() - requestedTime) > REQUEST_THRESHOLD;
        if (!requestAllowed && delta != 0) {
            return SystemClock.elapsedRealtime() + delta;
        }

        requestedTime = SystemClock.elapsedRealtime();

        long requestedTime = requestTimeFromServer();
        if (requestedTime == 0) {
            logger.error("Requested time from NTP server is 0");
        }
        delta = requestedTime - SystemClock.elapsedRealtime();
        return requestedTime;
    }

    public static long getTimeIfRequested() {
        if (delta != 0) return SystemClock.elapsedRealtime() + delta;
        else return 0;
    }

    private static long requestTimeFromServer() throws InternetTimeException {
        logger.info("Requesting time from internet");
        NTPUDPClient timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(TIMEOUT);
        InetAddress inetAddress = null;
        TimeInfo timeInfo = null;
        try {
            timeClient.open();
            inetAddress = InetAddress.getByName(TIME_SERVER);
            timeInfo = timeClient.getTime(inetAddress);
        } catch (IOException e) {
            throw new InternetTimeException("Failed to get time from Internet", e);
        } finally {
            timeClient.close();
        }

        long returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();
        logger.info("Received internet time: {}", TimeHelper.convertToIso8601Utc(returnTime));
        return returnTime;
    }

    public static class InternetTimeException extends Exception {
        InternetTimeException(String msg, Throwable e) {
            super(msg, e);
        }
    }
}
