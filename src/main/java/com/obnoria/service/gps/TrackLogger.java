package com.obnoria.service.gps;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.format.DateUtils;

import com.obnoria.helper.BytesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackLogger {

    private final static Logger logger = LoggerFactory.getLogger(TrackLogger.class);

    final static byte TRACK_START = 1;
    final static byte COORD = 2;
    final static byte COORD_VERBOSE = 3;
    private static final short VERSION = 4;
    static String FILE_NAME = "log.gps";
    private String pathToFile;
    private volatile boolean startTrack = false;

    public void startTrack() {
        startTrack = true;
        logger.info("TRACK_START flag is set to true");
    }

    public synchronized void addLocation(Location location) {
        writePointToFile(new SimpleGpsPoint(location));
    }

    public synchronized void addVerboseLocation(Location location, String json, long addTime) {
        writePointToFile(new VerboseGpsPoint(location, json, addTime));
    }

    public synchronized void removeLogFile() {
        if (pathToFile == null) {
            throw new NullPointerException("Path for logger isn't set");
        }
        File file = new File(pathToFile, FILE_NAME);
        boolean removed = file.delete();
        if (removed) {
            logger.info("Log file is removed");
        } else {
            logger.info("Error while removing log file");
        }
    }

    public synchronized void setFilePath(String pathToFile) {
        if (pathToFile == null) throw new NullPointerException("File path can't be null");
        this.pathToFile = pathToFile;
    }

    public synchronized void sendFile(String url, final String userAgent, final String login, final String password,
                                      Messenger callbackMessenger) {
        logger.info("Sending GPS log file...");
        File file = new File(pathToFile, FILE_NAME);
        if (!file.exists()) {
            logger.info("GPS log file doesn't exist");
            if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, "Файл GPS-трека не существует");
            return;
        }

        byte[] bytes;
        try {
            bytes = new byte[(int) file.length()];
            int bytesRead;
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                bytesRead = fileInputStream.read(bytes);
            }
            if (bytesRead != file.length()) {
                logger.error("Read " + bytesRead + " bytes. Expected " + file.length());
                if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, "Ошибка чтения файла GPS-трека");
                return;
            }

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost(url);
            httppost.setHeader("User-agent", userAgent);
            httppost.setHeader("Login", login);
            httppost.setHeader("Password", password);
            httppost.setEntity(new ByteArrayEntity(bytes));
            HttpResponse response = httpClient.execute(httppost);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine == null) {
                logger.info("No status line is set");
                if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, "No status line is set");
                return;
            }
            HttpEntity entity = response.getEntity();
            String value = null;
            if (entity != null && entity.getContentLength() > 0) {
                bytes = new byte[(int) entity.getContentLength()];
                entity.getContent().read(bytes);
                value = new String(bytes, "UTF-8");
            }
            String responseText = statusLine.getStatusCode() + " " + statusLine.getReasonPhrase() + " [" + value + "] ";
            logger.info("Log is sent. Response: " + responseText);

            if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, responseText);

            if ((statusLine.getStatusCode() == HttpStatus.SC_OK && "ok".equals(value)) || statusLine.getStatusCode() == HttpStatus.SC_NOT_IMPLEMENTED) {
                removeLogFile();
            } else
                logger.info("Response isn't successful. Log file isn't removed");
        } catch (ClientProtocolException e) {
            logger.error("Failed to send track log file", e);
            if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, e.getMessage());
        } catch (IOException e) {
            logger.error("Failed to send track log file", e);
            if (callbackMessenger != null) sendMessengerCallbackText(callbackMessenger, e.getMessage());
        }
    }

    private synchronized void writePointToFile(GpsPoint point) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            writePointToStream(point, baos);
            writeToFile(baos.toByteArray());
        } catch (IOException e) {
            logger.error("Failed to write points to file", e);
        }
    }

    synchronized void writePointToStream(GpsPoint point, OutputStream outputStream) throws IOException {

        Location location = point.getLocation();
        if (point instanceof VerboseGpsPoint) {
            VerboseGpsPoint verbosePoint = (VerboseGpsPoint) point;
            outputStream.write(new byte[]{COORD_VERBOSE});
            outputStream.write(getProvider(location));
            outputStream.write(BytesHelper.getBytes((int) (location.getTime() / DateUtils.SECOND_IN_MILLIS)));
            outputStream.write(BytesHelper.getBytes((float) location.getLongitude()));
            outputStream.write(BytesHelper.getBytes((float) location.getLatitude()));
            outputStream.write(BytesHelper.getBytes((float) location.getAccuracy()));
            outputStream.write(BytesHelper.getBytes((int) (verbosePoint.getAddTime() / DateUtils.SECOND_IN_MILLIS)));
            outputStream.write(verbosePoint.getJson().getBytes("UTF-8"));
            outputStream.write(new byte[]{0}); // end of line
        } else {
            if (startTrack) {
                logger.info("Write TRACK_START before location");
                outputStream.write(new byte[]{TRACK_START});
                startTrack = false;
            }

            outputStream.write(new byte[]{COORD});
            outputStream.write(getProvider(location));
            outputStream.write(BytesHelper.getBytes((int) (location.getTime() / DateUtils.SECOND_IN_MILLIS)));
            outputStream.write(BytesHelper.getBytes((float) location.getLongitude()));
            outputStream.write(BytesHelper.getBytes((float) location.getLatitude()));
            outputStream.write(BytesHelper.getBytes((float) location.getAccuracy()));
        }
    }

    private byte getProvider(Location location) {
        if (location.getProvider() == null) return (byte) 0;
        else if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            return (byte) 1;
        else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
            return (byte) 2;
        else
            return (byte) 15;
    }

    private synchronized void writeToFile(byte[] bytes) throws IOException {
        checkFileVersion();
        if (pathToFile == null) {
            throw new NullPointerException("Path for logger isn't set");
        }
        File file = new File(pathToFile, FILE_NAME);
        boolean fileExists = file.exists();
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, true)) {
            // Если файл не существует, то содержимое начнётся с версии
            if (!fileExists) {
                logger.info("New file " + FILE_NAME + " has been created");
                byte[] ver = BytesHelper.getBytes(VERSION);
                fileOutputStream.write(ver);
            }
            fileOutputStream.write(bytes);
        }
    }

    private synchronized void checkFileVersion() {
        File file = new File(pathToFile, FILE_NAME);
        if (!file.exists()) {
            return;
        }

        // the file is removed unless its version is read and matches
        boolean deleteFile = true;
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            byte[] version = new byte[2];
            int readBytes = fileInputStream.read(version); // версия файла лежит в первых двух байтах
            boolean emptyFile = false;
            if (readBytes == 1) {
                fileInputStream.read(version, 1, 1);
            } else if (readBytes == -1) {
                logger.error("Log file is empty. Strange behaviour.");
                emptyFile = true;
            }
            short v = BytesHelper.getShort(version);
            if (v != VERSION) {
                logger.error("Log files has wrong version: " + v);
            } else {
                deleteFile = emptyFile;
            }
        } catch (IOException e) {
            logger.error("Failed to get track log file version", e);
        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                logger.error("Failed to close track log file", e);
            }
        }
        if (deleteFile) {
            removeLogFile();
        }
    }

    private void sendMessengerCallbackText(Messenger messenger, String text) {
        Message message = new Message();
        Bundle bundle = new Bundle(1);
        bundle.putString(SharedConstants.CALLBACK_TEXT, text);
        message.setData(bundle);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            logger.error("Failed to send message from track logger", e);
        }
    }
}
