/*
 * Runs the exchange protocol over a Dropbox folder. connect builds the SDK client from the stored
 * credential. It then downloads users.dvc to check that the user agent is bound to this device,
 * and palmserv.ini to work out the inbox and outbox paths under serverPath. post uploads each
 * package as a new file in the inbox, while get, list and deleteOnServer work relative to the
 * outbox. Every SDK call goes through callDropbox, which saves the credential to settings when a
 * call changes its expiry. The listener and user agent must be set before connect, and connect
 * must succeed before the transfer methods, because they use dbxClient and the parsed paths.
 */
package com.obnoria.erp.extensions.exchange.protocol;

import android.text.TextUtils;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.GetList;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.data.ResultPost;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.exchange.RemoteExchangeSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.ini4j.Ini;

public class DropboxClient implements ExchangeClient {

    /**
     * Chunk size for the read loop in get; the listener is called once per chunk read.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 10*1024;
    private static final String PALMSERV_INI = "palmserv.ini";
    private static final String USERS_DVC = "users.dvc";

    private DbxClientV2 dbxClient;

    private DbxCredential dbxCredential;
    private String serverPath;
    private DataTransferListener listener;
    private ExchangeLog log;
    private String userAgent;
    private String deviceId;
    /**
     * Both paths stay empty until connect parses palmserv.ini; after that they are absolute and
     * end with a slash.
     */
    private String serverInboxPath = "";
    private String serverOutboxPath = "";

    /**
     * A credential is built only when both tokens are present; otherwise connect fails. serverPath
     * must not be null, and it is normalised to start and end with a slash, so "exchange" becomes
     * "/exchange/".
     */
    public DropboxClient(String accessToken, Long expiresAt, String refreshToken, String serverPath) {
        if (accessToken != null && refreshToken != null)
            dbxCredential = new DbxCredential(accessToken, expiresAt, refreshToken, "YOUR_DROPBOX_APP_KEY");

        this.serverPath = serverPath;
        if (!this.serverPath.endsWith("/"))
            this.serverPath += "/";

        if (!this.serverPath.startsWith("/"))
            this.serverPath = "/"+this.serverPath;
    }


    @Override
    public void setTransferListener(DataTransferListener listener) {
        this.listener = listener;
    }

    @Override
    public void setExchangeLog(ExchangeLog log) {
        this.log = log;
    }

    @Override
    public void setUserAgent(String userAgent, String deviceId) {
        this.userAgent = userAgent;
        this.deviceId = deviceId;
    }

    @Override
    public void setConnectionType(int connectionType) {
    }


    @Override
    public void connect() throws IOException, ExchangeClientException {
        // Without a credential nothing is sent to Dropbox; the failure is logged and then thrown.
        if (dbxCredential == null) {
            log.add(1, LiteErp.getResourceString(R.string.no_dropbox_access_token));
            throw new ExchangeClientException("No connection with Dropbox is configured");
        }

        DbxRequestConfig config = new DbxRequestConfig("PalmOrder/1.1");
        dbxClient = new DbxClientV2(config, dbxCredential);

        // The binding check runs first, so an unbound device fails before palmserv.ini is read;
        // both files are read from serverPath itself.
        checkUsersDvc();
        parsePalmservIni();
    }

    @Override
    public int post(ResultPost result) throws IOException, ExchangeClientException {
        // Each package becomes its own inbox file named from the post's name. A DbxException stops
        // the loop, so only packages uploaded before it have their response code set.
        int count = result.getPackageCount();
        for (int i = 0; i < count; i++) {
            ResultPost.Package p = result.getPackage(i);
            InputStream in = new ByteArrayInputStream(p.data);
            try {
                final int size = p.data.length;
                // uploadAndFinish gives no intermediate progress, so the listener gets the full
                // size once at the start and once at the end.
                listener.onStartBodyTransfer(PtpMethodType.POST, size);
                final String path = generateInboxFileName(result.getPost().getName());
                callDropbox(() -> dbxClient.files().uploadBuilder(path).uploadAndFinish(in));
                listener.onBodyTransfer(PtpMethodType.POST, size);
            } catch (DbxException ex) {
                throw new ExchangeClientException(ex);
            }
            result.setResponseCode(i, ExchangeClient.OK);
        }
        return OK;
    }

    @Override
    public int get(ResultGet result) throws IOException, ExchangeClientException {
        // With server folder "in" and file "a.xml", the name is "in/a.xml", which is then resolved
        // under the outbox path.
        String fileName = !TextUtils.isEmpty(result.getServerFolder())
                ? result.getServerFolder()+File.separator+result.getFile()
                : result.getFile();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             DbxDownloader<FileMetadata> file = callDropbox(() -> dbxClient.files().downloadBuilder(serverOutboxPath+fileName).start())) {
            long size = file.getResult().getSize();
            // The size from the file metadata is narrowed to int for the listener's start
            // callback.
            listener.onStartBodyTransfer(PtpMethodType.GET, (int)size);
            // the stream is closed together with the downloader
            InputStream in = file.getInputStream();
            int sizeRead = 0;
            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            while (true) {
                int read = in.read(buffer);
                if (read < 0)
                    break;
                sizeRead += read;
                out.write(buffer, 0, read);
                // The listener receives the running total of bytes read, not the size of each
                // chunk.
                listener.onBodyTransfer(PtpMethodType.GET, sizeRead);
            }
            result.setData(out.toByteArray());
            result.setCompressed(false);
        } catch (DbxException ex) {
            // A missing file is reported through the result and the return value instead of an
            // exception; other Dropbox errors are wrapped with a localised message.
            if (is404(ex)) {
                result.setResponseCode(ExchangeClient.NOT_FOUND);
                return ExchangeClient.NOT_FOUND;
            }
            String message = LiteErp.getResourceString(R.string.failed_to_get_file_from_dropbox) + ex.getLocalizedMessage();
            throw new ExchangeClientException(message, ex);
        }

        result.setResponseCode(ExchangeClient.OK);
        return ExchangeClient.OK;
    }

    @Override
    public int deleteOnServer(String file) throws ExchangeClientException {
        try {
            callDropbox(() -> dbxClient.files().deleteV2(serverOutboxPath+file));
        } catch (DbxException e) {
            if (is404(e)) {
                return NOT_FOUND;
            }
            String message = LiteErp.getResourceString(R.string.failed_to_delete_file_from_dropbox) + e.getLocalizedMessage();
            throw new ExchangeClientException(message, e);
        }

        return OK;
    }

    @Override
    public int list(GetList result) throws ExchangeClientException {
        // Only the part after the last slash (the whole mask when it has none) is used as the
        // pattern. Turning "*.xml" into ".*\.xml" escapes only dots, so other regex characters in
        // the mask keep their regex meaning.
        String mask = result.getMask();
        String pattern = "";
        if (mask != null) {
            int index = mask.lastIndexOf("/");
            pattern = mask.substring(index+1);

            pattern = pattern.replace(".", "\\.").replace("*", ".*");
        }
        try {
            List<String> names = new ArrayList<>();
            // A given server folder is appended to the outbox path. Otherwise the outbox itself is
            // listed with its trailing slash stripped.
            ListFolderResult r = callDropbox(() -> dbxClient.files().listFolder(result.getServerFolder() != null
                    ? serverOutboxPath + result.getServerFolder() : serverOutboxPath.replaceAll("/$", "")));
            // Dropbox returns listings in pages; each page after the first is fetched with the
            // cursor from the previous result until getHasMore is false.
            while (true) {
                for (Metadata m : r.getEntries()) {
                    // Only file entries are collected, so folders and any other metadata kinds are
                    // skipped.
                    if (!(m instanceof FileMetadata))
                        continue;
                    String name = m.getName();
                    // String.matches needs the whole name to match, so ".*\.xml" accepts "a.xml"
                    // but not "a.xml.bak".
                    if (!pattern.isEmpty() && !name.matches(pattern))
                        continue;

                    names.add(name);
                }
                if (!r.getHasMore())
                    break;
                String cursor = r.getCursor();
                r = callDropbox(() -> dbxClient.files().listFolderContinue(cursor));
            }
            // Names are bare file names without the folder path; a missing folder returns
            // NOT_FOUND and leaves the result's file list unset.
            result.setFiles(names.toArray(new String[0]));
        } catch (DbxException e) {
            if (is404(e)) {
                return NOT_FOUND;
            }
            String message = LiteErp.getResourceString(R.string.failed_to_get_file_list) + e.getLocalizedMessage();
            throw new ExchangeClientException(message, e);
        }

        return OK;
    }

    @Override
    public void close() {

    }

    @Override
    public int updateLicense() throws ExchangeClientException {
        // License updates are not supported over Dropbox; every call fails.
        throw new ExchangeClientException("Failed to upload license with Dropbox");
    }

    /**
     * With inbox "/ex/in/", postfix "orders" and user agent "u1", the name is
     * "/ex/in/orders_u1_<millis in hex>.xml". The timestamp is what keeps repeated posts apart.
     */
    private String generateInboxFileName(String postfix) {
        return  serverInboxPath + postfix + "_" + userAgent + "_" + Long.toHexString(System.currentTimeMillis()) + ".xml";
    }

    /**
     * users.dvc is parsed into a map from user agent to device id. A missing entry and an entry
     * for a different device each fail with their own message. The local deviceId hides the field,
     * so the comparison uses this.deviceId.
     */
    private void checkUsersDvc() throws ExchangeClientException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            callDropbox(() -> dbxClient.files().downloadBuilder(serverPath+USERS_DVC).download(out));
            Map<String, String> userToDeviceMap = UsersDvcParser.parse(out.toByteArray());
            String deviceId = userToDeviceMap.get(userAgent);
            if (deviceId == null) {
                String message = LiteErp.getResourceString(R.string.device_isnt_bound);
                throw new ExchangeClientException(message);
            } else if (!deviceId.equals(this.deviceId)) {
                String message = LiteErp.getResourceString(R.string.another_device_is_bound);
                throw new ExchangeClientException(message);
            }
        } catch (DbxException ex) {
            String message = LiteErp.getResourceString(R.string.failed_to_get_users_dvc) + "\n" + ex.getLocalizedMessage();
            throw new ExchangeClientException(message, ex);
        }
    }

    /**
     * The whole file is buffered in memory, then loaded as INI and used to set both paths. connect
     * calls this after the binding check.
     */
    private void parsePalmservIni() throws ExchangeClientException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            callDropbox(() -> dbxClient.files().downloadBuilder(serverPath+PALMSERV_INI).download(out));
        } catch (DbxException ex) {
            String message = LiteErp.getResourceString(R.string.failed_to_get_users_dvc) + "\n" + ex.getLocalizedMessage();
            throw new ExchangeClientException(message, ex);
        }

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Ini ini = new Ini();
        // Escape handling is turned off so that backslashes in Windows-style paths reach parsePath
        // unchanged, where they become slashes.
        ini.getConfig().setEscape(false);
        ini.getConfig().setEscapeNewline(false);
        try {
            ini.load(in);
        } catch (IOException ex) {
            String message = LiteErp.getResourceString(R.string.failed_to_parse_palmserv_ini);
            throw new ExchangeClientException(message);
        }

        serverOutboxPath = parsePath(ini, "Outbox");
        if (!serverOutboxPath.endsWith("/"))
            serverOutboxPath = serverOutboxPath +  "/";

        serverInboxPath = parsePath(ini, "Inbox");
        if (!serverInboxPath.endsWith("/"))
            serverInboxPath = serverInboxPath +  "/";
    }

    /**
     * The value is looked up first under the user agent's own section, with the lowercased key
     * such as "outbox", and then under the shared section's "path" key. Only a null value fails.
     * Backslashes become slashes, serverPath is prefixed and "/./" is collapsed, so with
     * serverPath "/ex/" the value ".\out" gives "/ex/out/".
     */
    private String parsePath(Ini ini, String section) throws ExchangeClientException {
        String result = ini.get(userAgent, section.toLowerCase());
        if (TextUtils.isEmpty(result))
            result = ini.get(section, "path");
        if (result == null)
            throw new ExchangeClientException("Failed to get section from palmserv.ini: "+section);

        result = result.replace("\\", "/");
        result = (serverPath + result).replace("/./", "/");
        if (!result.endsWith("/"))
            result += "/";

        return result;
    }

    /**
     * Only path-not-found errors from download, list-folder and delete calls count as 404; every
     * other Dropbox error gives false, and callers treat those as real failures.
     */
    private boolean is404(DbxException ex) {
        if (ex instanceof DownloadErrorException) {
            DownloadErrorException dbxEx = (DownloadErrorException)ex;
            if (dbxEx.errorValue.isPath())
                if (dbxEx.errorValue.getPathValue().isNotFound())
                    return true;
        }
        if (ex instanceof ListFolderErrorException) {
            ListFolderErrorException dbxEx = (ListFolderErrorException)ex;
            if (dbxEx.errorValue.isPath())
                if (dbxEx.errorValue.getPathValue().isNotFound())
                    return true;
        }
        if (ex instanceof DeleteErrorException) {
            DeleteErrorException dbxEx = (DeleteErrorException)ex;
            if (dbxEx.errorValue.isPathLookup())
                if (dbxEx.errorValue.getPathLookupValue().isNotFound())
                    return true;
        }
        return false;
    }

    /**
     * A changed expiry after the call means the SDK refreshed the access token during the call, so
     * the new tokens are saved. DbxException passes through unchanged; any other checked exception
     * from the callable is wrapped in a RuntimeException.
     */
    private <V> V callDropbox(Callable<V> callable) throws DbxException {
        try {
            Long expiresAtBefore = dbxCredential.getExpiresAt();
            V result = callable.call();
            Long expiresAtAfter = dbxCredential.getExpiresAt();
            if (!Objects.equals(expiresAtBefore, expiresAtAfter))
                persistCredential();
            return result;
        } catch (DbxException x) {
            throw x;
        } catch (Exception x) {
            throw new RuntimeException("Unexpected exception from Dropbox call", x);
        }
    }

    /**
     * The access token, expiry and refresh token are copied into the shared remote exchange
     * settings and saved, so the refreshed tokens are available to later sessions.
     */
    private void persistCredential() {
        RemoteExchangeSettings settings = (RemoteExchangeSettings)LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
        settings.dropbox.accessToken = dbxCredential.getAccessToken();
        settings.dropbox.tokenExpiresAt = dbxCredential.getExpiresAt();
        settings.dropbox.refreshToken = dbxCredential.getRefreshToken();
        settings.save();
    }

}
