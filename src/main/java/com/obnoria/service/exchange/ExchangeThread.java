/*
 * Runs one data exchange with a server: each configured post is turned into a prepared result, a
 * client connects and sends them, then wildcard gets are expanded into concrete file requests and
 * each download is installed as a table, a settings file or a saved file. setExchangeData must be
 * called before run, and the optional listeners are set beforehand and null-checked at every use.
 * The fields log, isThreadCanceled and isAllPostsSent are shared by all steps: log gathers every
 * message, including the client's, the flag stops the loops after a failure, and the result flag
 * goes to onExchangeDone.
 */
package com.obnoria.service.exchange;

import android.content.Context;
import android.database.SQLException;
import android.provider.Settings;

import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.extensions.exchange.Action;
import com.obnoria.erp.extensions.exchange.ConnectionType;
import com.obnoria.erp.extensions.exchange.Exchange;
import com.obnoria.erp.extensions.exchange.ExchangeFactory;
import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.GetList;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.XmlGet;
import com.obnoria.erp.extensions.exchange.data.Post;
import com.obnoria.erp.extensions.exchange.data.PostException;
import com.obnoria.erp.extensions.exchange.data.ResultPost;
import com.obnoria.erp.extensions.exchange.data.ResultPostDocument;
import com.obnoria.erp.extensions.exchange.data.ResultPostFile;
import com.obnoria.erp.extensions.exchange.data.ResultXmlPostDocument;
import com.obnoria.erp.extensions.exchange.protocol.DataTransferListener;
import com.obnoria.erp.extensions.exchange.protocol.ExchangeClient;
import com.obnoria.erp.extensions.exchange.protocol.ExchangeClientException;
import com.obnoria.erp.extensions.exchange.protocol.PtpMethodType;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.LicenseHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.DefaultColumnSettingsModel;
import com.obnoria.erp.settings.exchange.ExchangeSettings;
import com.obnoria.service.gps.GpsTrackerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-run state lives in fields: run resets both flags, and setExchangeData replaces settings,
 * exchange, user agent, device id and log.
 */
public class ExchangeThread implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeService.class);
    private final Context appContext;
    /**
     * Replaced after a get named "LiteErp.license" is installed, so the requests after it carry
     * the licensed user name.
     */
    private String userAgent;
    /**
     * Read from Android's Settings.Secure ANDROID_ID and sent with the user agent on every client
     * request.
     */
    private String deviceId;
    private ConnectionType connectionMode;
    /**
     * Handed to the client in exchange, so entries from the client and from this class land in the
     * one log that onExchangeDone receives.
     */
    private ExchangeLog log;
    private Exchange exchange;
    private Listener listener = null;
    private DataTransferListener transferListener = null;
    private PrepareListener prepareListener = null;
    private InstallListener installListener = null;
    private ActionsListener actionsListener = null;
    private ExchangeSettings settings;
    /**
     * Set to true only in run's catch block; preparePosts and exchange check it before each post
     * and get.
     */
    private boolean isThreadCanceled = false;
    /**
     * True only when every prepared post got a 200 response; set once the post loop ends.
     */
    private boolean isAllPostsSent = false;

    public ExchangeThread(Context context) {
        appContext = context;
    }

    /**
     * Each call creates a new ExchangeLog, so entries from an earlier run are not carried into the
     * next one.
     */
    public void setExchangeData(
            ExchangeSettings settings,
            Exchange exchange,
            String userAgent,
            ConnectionType connectionMode) {
        this.settings = settings;
        this.exchange = exchange;
        this.userAgent = userAgent;
        this.deviceId = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        this.connectionMode = connectionMode;
        this.log = new ExchangeLog();
    }

    public void setListener(Listener exchangeListener) {
        this.listener = exchangeListener;
    }

    public void setTransferListener(DataTransferListener transferListener) {
        this.transferListener = transferListener;
    }

    public void setPrepareListener(PrepareListener prepareListener) {
        this.prepareListener = prepareListener;
    }

    public void setInstallListener(InstallListener installListener) {
        this.installListener = installListener;
    }

    public void setActionsListener(ActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    @Override
    public void run() {
        // run never rethrows: any exception from preparing or exchanging becomes a level-1 log
        // entry, and the listener is still notified in finally.
        LOGGER.info("Exchange {} is started", exchange.getName());
        try {
            // Both flags are reset so the same instance can be run again after a failed run.
            isThreadCanceled = false;
            isAllPostsSent = false;
            if (settings == null)
                throw new IllegalStateException(
                        "Exchange data isn't set. Did you forget call setExchangeData?");

            // All posts are prepared before any connection is opened, so an IOException or
            // PostException while preparing ends the run without contacting the server.
            List<ResultPost> preparedPosts = preparePosts();
            exchange(preparedPosts);
        } catch (Exception e) {
            addErrorToLog(e.getLocalizedMessage());
            LOGGER.error("Failed to complete exchange", e);
            isThreadCanceled = true;
        } finally {
            // onExchangeDone receives true for isAllPostsSent only when every prepared post was
            // accepted by the server.
            if (listener != null)
                listener.onExchangeDone(log, isAllPostsSent);
        }
        LOGGER.info("Exchange {} is completed", exchange.getName());
    }

    /**
     * Each post becomes a ResultPost from ExchangeFactory and splits its data into packages of
     * settings.tcpIp.itemsInPackage items. Only FileNotFoundException is handled per post;
     * NumberFormatException, IOException and PostException propagate and abort the whole run.
     */
    private synchronized List<ResultPost> preparePosts()
            throws NumberFormatException, IOException, PostException {
        List<ResultPost> result = new ArrayList<ResultPost>();
        ResultPost resultPost;
        for (Post post : exchange.getPosts()) {
            if (isThreadCanceled) {
                break;
            }
            if (prepareListener != null) {
                prepareListener.onPreparingPost(post);
            }
            try {
                resultPost = ExchangeFactory.createResultPost(settings, post);
                // XML document posts carry the user agent themselves, so it is set on them before
                // their data is prepared.
                if (resultPost instanceof ResultXmlPostDocument) {
                    ((ResultXmlPostDocument) resultPost).setUserAgent(userAgent);
                }
                resultPost.prepareData(appContext, settings.tcpIp.itemsInPackage);
                result.add(resultPost);
            } catch (FileNotFoundException e) {
                log.add(2, e.getMessage());
                LOGGER.info("File not found", e);
            }
        }
        return result;
    }

    /**
     * Sends the prepared posts in order, expands the gets and then downloads, installs and
     * optionally deletes each file on the server. A 401, 403, 501 or unknown code on a get ends
     * the receiving phase; a 404 only logs and moves on.
     */
    private void exchange(List<ResultPost> preparedPosts)
            throws IOException, ExchangeClientException {
        // The client is configured with log, listener, user agent, device id and connection type
        // before connect, so the first request already uses them.
        ExchangeClient clientDocument = ExchangeFactory.createClient(settings);
        if (listener != null) {
            listener.onConnecting(ExchangeFactory.getDestinationString(settings));
        }
        clientDocument.setExchangeLog(log);
        clientDocument.setTransferListener(transferListener);
        clientDocument.setUserAgent(userAgent, deviceId);
        clientDocument.setConnectionType(connectionMode.getInteger());
        // The finally block closes the client whether connect, a request or an install throws.
        try {
            clientDocument.connect();
            // sending posts
            int sentCount = 0;
            for (ResultPost resultPost : preparedPosts) {
                if (isThreadCanceled) {
                    break;
                }
                log.add(3, LiteErp.getResourceString(R.string.post_of), " ", resultPost.getPost().getView());
                if (transferListener != null) {
                    transferListener.onStartTransfer(PtpMethodType.POST, resultPost.getPost().getView());
                }
                // A 501 response is logged as a server error, any other response other than 200
                // as an unknown code. Either way the loop breaks and the remaining posts are
                // not sent, but the gets below still run.
                int responseCode = clientDocument.post(resultPost);
                if (responseCode == 200) {
                    // A file post of GPS type marked delete-after-send also removes the GPS
                    // tracker's log file once the server accepted it.
                    if (resultPost instanceof ResultPostFile) {
                        ResultPostFile resultPostFile = (ResultPostFile) resultPost;
                        if (resultPostFile.getPost().isDeleteAfterSend() &&
                                resultPostFile.getPost().isGPSType()
                                ) {
                            GpsTrackerService.removeLogFile(LiteErp.getAppContext());
                        }
                    }
                    // Sync fields and file deletion are applied only after a 200, so a rejected
                    // post keeps its data for the next exchange.
                    updatePost(resultPost);
                    sentCount++;
                } else if (responseCode == 501) {
                    addErrorToLog(appContext.getString(R.string.server_error));
                    break;
                } else {
                    addErrorToLog(LiteErp.getResourceString(R.string.unknown_response_code) + responseCode);
                    break;
                }
            }
            // With 4 prepared posts and a 501 on the third, sentCount is 2 and the flag is false;
            // an empty list gives 0 == 0, so true.
            isAllPostsSent = sentCount == preparedPosts.size();
            // receiving data
            int responseCode = expandGets(clientDocument);
            if (responseCode != 200) {
                return;
            }
            for (ResultGet resultGet : exchange.getResultGets()) {
                if (isThreadCanceled) {
                    return;
                }
                log.add(3, LiteErp.getResourceString(R.string.request_of), " ", resultGet.getFile());
                if (transferListener != null) {
                    transferListener.onStartTransfer(PtpMethodType.GET, resultGet.getFile());
                }
                responseCode = clientDocument.get(resultGet);
                // Only 200 and 404 fall through to installGet; 401, 403, 501 and unknown codes log
                // at level 1 and end the exchange.
                if (responseCode == 200) {
                    // data received, installed below
                } else if (responseCode == 401) {
                    log.add(1, LiteErp.getResourceString(R.string.not_authorized));
                    return;
                } else if (responseCode == 501) {
                    log.add(1, LiteErp.getResourceString(R.string.server_error));
                    return;
                } else if (responseCode == 403) {
                    log.add(1, LiteErp.getResourceString(R.string.not_bound_to_server));
                    return;
                } else if (responseCode == 404) {
                    int logLevel;
                    // A missing file in one of the two system exchanges is logged at level 1, the
                    // level used for errors; in other exchanges it is logged at level 2.
                    if (isSystemExchange(exchange)) {
                        logLevel = 1;
                    } else {
                        logLevel = 2;
                    }
                    log.add(logLevel, resultGet.getFile() + " "
                            + LiteErp.getResourceString(R.string.data_not_found));
                } else {
                    log.add(1, LiteErp.getResourceString(R.string.unknown_response_code)
                            + responseCode);
                    return;
                }
                // installGet checks the get's own response code, so a 404 still reaches this call
                // and the actions below.
                installGet(resultGet);
                if (actionsListener != null) {
                    // Actions run even when installation did not succeed; each gets the get, the
                    // action name and its parameters.
                    for (Action action : resultGet.getActions()) {
                        actionsListener.performAction(resultGet, action.getName(), action.getParameters());
                    }
                }

                // After the license file is installed, the user name it provides becomes the user
                // agent and the device binding is updated with it.
                if ("LiteErp.license".equals(resultGet.getName())) {
                    userAgent = LicenseHelper.getUserNameOrDemo();
                    clientDocument.setUserAgent(userAgent, deviceId);
                    responseCode = clientDocument.updateLicense();
                    if (responseCode != 200) {
                        log.add(1, appContext.getString(R.string.failed_bind_device));
                    }
                }
                // A file is removed from the server only after a successful install, so a failed
                // install leaves it there for the next exchange.
                if (resultGet.isDeleteOnServer() && resultGet.isInstalledSuccessfully()) {
                    log.add(3, LiteErp.getResourceString(R.string.deleteOnServer), " ", resultGet.getFile());
                    responseCode = clientDocument.deleteOnServer(resultGet.getFile());
                    if (responseCode != 200) {
                        log.add(2, LiteErp.getResourceString(R.string.failDeleteOnServer)
                                + " " + responseCode);
                    }
                }
            }
        } finally {
            clientDocument.close();
        }
    }

    /**
     * True for the exchanges named "loadLicenseFile" and "loadExchangeFile", whose missing files
     * count as errors.
     */
    private boolean isSystemExchange(Exchange exchange) {
        return "loadLicenseFile".equals(exchange.getName())
          || "loadExchangeFile".equals(exchange.getName());
    }

    /**
     * A get whose file mask contains * or ? is listed on the server and replaced by one ResultGet
     * per returned file; other gets become one ResultGet each. Returns 200 on success or the
     * failing list response code, in which case the result gets are left unchanged.
     */
    private int expandGets(ExchangeClient clientDocument)
            throws IOException, ExchangeClientException {

        List<ResultGet> newGets = new ArrayList<>();
        for (XmlGet get : exchange.getXmlGets()) {
            String files = get.getFiles();
            if (files != null && (files.contains("*") || files.contains("?"))) {
                // Content type 1 masks must name .db files, so "orders*" becomes "orders*.db"
                // before listing.
                if (get.getContentType() == 1) {
                    if (!files.endsWith(".db")) {
                        files += ".db";
                    }
                }
                GetList getList = new GetList(files);
                log.add(3, LiteErp.getResourceString(R.string.listFromServer), " ", getList.getMask());
                int responseCode = clientDocument.list(getList);
                // A 404 counts as an empty listing, not as a failure.
                if (responseCode != 200 &&
                        responseCode != 404) {
                    log.add(2, LiteErp.getResourceString(R.string.failed_to_get_file_list)
                            + " " + responseCode);
                    return responseCode;
                }
                // Files may be null after a 404, which adds no gets for that mask.
                if (getList.getFiles() != null) {
                    for (String file : getList.getFiles()) {
                        ResultGet resultGet = new ResultGet(get);
                        resultGet.setServerFolder(getList.getServerFolder());
                        resultGet.setFile(file);
                        newGets.add(resultGet);
                    }
                }

            } else {
                newGets.add(new ResultGet(get));
            }
        }
        // Replaces the exchange's whole result get list, so each call rebuilds it from the XML
        // gets.
        exchange.setResultGets(newGets);
        return 200;
    }

    /**
     * Applies a 200-accepted post package by package: only packages whose own response code is 200
     * are updated. Document posts mark their rows as synced, and file posts marked
     * delete-after-send remove the sent file.
     */
    private void updatePost(ResultPost resultPost) {
        if (installListener != null) {
            installListener.onUpdate(resultPost.getPost());
        }
        for (int i = 0; i < resultPost.getPackageCount(); i++) {
            if (resultPost.getPackageResponseCode(i) != 200) {
                continue;
            }
            if (resultPost instanceof ResultPostDocument) {
                ((ResultPostDocument) resultPost).updateSyncFields(i);
            } else if (resultPost instanceof ResultPostFile) {
                ResultPostFile resultPostFile = (ResultPostFile) resultPost;
                if (resultPostFile.getPost().isDeleteAfterSend()) {
                    String path = resultPostFile.getFilePath(i);
                    // A file that cannot be deleted is only logged, so the loop goes on with the
                    // next package.
                    if (!(new File(path).delete())) {
                        log.add(3, appContext.getResources().getString(R.string.failed_delete_file),
                                " ", path);
                    }
                }
            }
        }
    }

    /**
     * Installs only gets with a 200 response: content type 1 is saved, installed as a table and
     * its file deleted; preferences.xml and tables_columns.xml are applied from the uncompressed
     * data; anything else is saved as a file. Validation, decoding and SQL errors are logged and
     * the exchange goes on, while an IOException ends the run.
     */
    private void installGet(ResultGet resultGet) throws IOException {
        if (resultGet.getResponseCode() == 200) {
            if (installListener != null) {
                installListener.onInstallFile(resultGet);
            }
            try {
                if (resultGet.getContentType() == 1) {
                    log.add(3, appContext.getString(R.string.installing), " ", resultGet.getFile());
                    resultGet.saveToFile(appContext);
                    resultGet.installTable();
                    resultGet.deleteFile();
                } else {
                    switch (resultGet.getFile()) {
                        case "preferences.xml":
                            log.add(3, appContext.getString(R.string.preferences_installing));
                            // Only the two settings files set the installed flag here; the table
                            // and plain-file paths do not set it in this method.
                            if (installPreferences(resultGet)) {
                                resultGet.setInstalledSuccessfully(true);
                            }
                            break;
                        case "tables_columns.xml":
                            log.add(3, appContext.getString(R.string.tables_preferences_installing));
                            if (installTablesPreferences(resultGet)) {
                                resultGet.setInstalledSuccessfully(true);
                            }
                            break;
                        default:
                            log.add(3, appContext.getString(R.string.saving), " ", resultGet.getFile());
                            resultGet.saveToFile(appContext);
                            break;
                    }
                }
                // Reached only when installation did not throw, so a failed get keeps its data.
                resultGet.disposeData();
            } catch (ValidateException e) {
                addErrorToLog(e.getLocalizedMessage());
                LOGGER.error("Table is invalid", e);
            } catch (DataFormatException e) {
                addErrorToLog(e.getLocalizedMessage());
                LOGGER.error("Failed to decode received data", e);
            } catch (SQLException e) {
                addErrorToLog(appContext.getString(R.string.error_installing_database)
                        + ". " + e.getMessage());
                LOGGER.error("Failed to install database", e);
            }
        }
    }

    /**
     * Returns true once the settings installer accepts the uncompressed bytes; any exception
     * becomes a level-1 entry and false, so the file is not deleted on the server.
     */
    private boolean installPreferences(ResultGet resultGet) {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(resultGet.getUncompressedData());
            LiteErp.getSettingsInstaller().installSettings(is);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to install preferences", e);
            log.add(1, appContext.getString(R.string.failed_install_preferences)
                    + ": " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Works like installPreferences, but feeds the XML to a new DefaultColumnSettingsModel to
     * update default table column settings.
     */
    private boolean installTablesPreferences(ResultGet resultGet) {
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(resultGet.getUncompressedData());
            DefaultColumnSettingsModel settingsModel = new DefaultColumnSettingsModel();
            settingsModel.updateFromXML(is);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to install column settings", e);
            log.add(1, appContext.getString(R.string.failed_install_tables_preferences)
                    + ": " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Level 1 is the level used for errors throughout this class.
     */
    private void addErrorToLog(String errorStr) {
        log.add(1, errorStr);
    }

    /**
     * Returns the log created by the last setExchangeData call, or null before the first one.
     */
    public ExchangeLog getLog() {
        return log;
    }

    /**
     * onConnecting receives the destination string before connect; onExchangeDone is called from
     * run's finally block with the log and isAllPostsSent.
     */
    public interface Listener {
        void onConnecting(String destinationStr);

        void onInstallingFiles();

        void onExchangeDone(ExchangeLog log, boolean isAllPostsSent);
    }

    /**
     * Called once per post, before it is prepared.
     */
    public interface PrepareListener {
        void onPreparingPost(Post post);
    }

    /**
     * onUpdate comes before a sent post's packages are applied; onInstallFile comes before a
     * downloaded file with response 200 is installed.
     */
    public interface InstallListener {
        void onUpdate(Post post);

        void onInstallFile(ResultGet resultGet);
    }

    /**
     * Called for each action of a get after installGet, with the action's name and parameters.
     */
    public interface ActionsListener {
        void performAction(ResultGet resultGet, String name, String parameters);
    }
}
