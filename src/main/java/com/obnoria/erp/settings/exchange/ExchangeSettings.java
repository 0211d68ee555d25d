package com.obnoria.erp.settings.exchange;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.obnoria.erp.activities.SettingsActivity;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.DialogSaveSettings;
import com.obnoria.erp.settings.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection to the office for one exchange button: a PTP server over TCP/IP or a Dropbox folder.
 * The TCP/IP part is always set, because the number of documents per package is read from it
 * for both kinds.
 */
public abstract class ExchangeSettings extends DialogSaveSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ExchangeSettings.class);

    public static final int TYPE_TCP_IP = 0;
    public static final int TYPE_DROPBOX = 1;

    public static final int DEFAULT_PORT = 8888;
    public static final int DEFAULT_TIMEOUT = 60;
    public static final int DEFAULT_ITEMS_IN_PACKAGE = 5;
    public static final int DEFAULT_CHUNK_SIZE = 512;
    public static final String DEFAULT_SERVER_PATH = "/";

    /**
     * TYPE_TCP_IP or TYPE_DROPBOX.
     */
    public int type;
    public TcpIp tcpIp;
    public Dropbox dropbox;

    /**
     * Set while Dropbox's sign-in, started from the dialog, has not handed back its credential.
     */
    private transient boolean dropboxSignInStarted;

    public static class TcpIp implements Serializable {
        private static final long serialVersionUID = 1L;

        public String host;
        public int port;
        /**
         * Seconds.
         */
        public int timeout;
        /**
         * Bytes per block sent to the server; above zero.
         */
        public int chunkSize;
        /**
         * Documents per package; at least one.
         */
        public int itemsInPackage;
    }

    public static class Dropbox implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The app key registered with Dropbox; the manifest's AuthActivity scheme is "db-" + key.
         */
        public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
        public static final String CLIENT_IDENTIFIER = "PalmOrder/1.1";

        public String accessToken;
        public Long tokenExpiresAt;
        public String refreshToken;
        /**
         * Folder of the exchange in Dropbox; never null.
         */
        public String serverPath;

        public boolean isConnected() {
            return accessToken != null && refreshToken != null;
        }
    }

    protected abstract String getDefaultHost();

    /**
     * Whether this exchange may go through Dropbox instead of a PTP server.
     */
    protected boolean isDropboxAllowed() {
        return true;
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_exchange;
    }

    @Override
    protected void fillDefaultData() {
        type = TYPE_TCP_IP;
        tcpIp = createDefaultTcpIp();
        dropbox = createDefaultDropbox();
    }

    @Override
    protected void fillWithData(Settings settings) {
        if (!(settings instanceof ExchangeSettings)) {
            fillDefaultData();
            return;
        }
        ExchangeSettings stored = (ExchangeSettings) settings;
        type = isDropboxAllowed() ? stored.type : TYPE_TCP_IP;
        tcpIp = stored.tcpIp != null ? stored.tcpIp : createDefaultTcpIp();
        if (tcpIp.chunkSize <= 0) {
            tcpIp.chunkSize = DEFAULT_CHUNK_SIZE;
        }
        if (tcpIp.itemsInPackage < 1) {
            tcpIp.itemsInPackage = DEFAULT_ITEMS_IN_PACKAGE;
        }
        dropbox = stored.dropbox != null ? stored.dropbox : createDefaultDropbox();
        if (dropbox.serverPath == null) {
            dropbox.serverPath = DEFAULT_SERVER_PATH;
        }
    }

    private TcpIp createDefaultTcpIp() {
        TcpIp defaults = new TcpIp();
        defaults.host = getDefaultHost();
        defaults.port = DEFAULT_PORT;
        defaults.timeout = DEFAULT_TIMEOUT;
        defaults.chunkSize = DEFAULT_CHUNK_SIZE;
        defaults.itemsInPackage = DEFAULT_ITEMS_IN_PACKAGE;
        return defaults;
    }

    private static Dropbox createDefaultDropbox() {
        Dropbox defaults = new Dropbox();
        defaults.serverPath = DEFAULT_SERVER_PATH;
        return defaults;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        boolean dropboxAllowed = isDropboxAllowed();
        layout.findViewById(R.id.textExchangeType).setVisibility(dropboxAllowed ? View.VISIBLE : View.GONE);
        RadioGroup radioGroup = layout.findViewById(R.id.radiogroup_exchange);
        radioGroup.setVisibility(dropboxAllowed ? View.VISIBLE : View.GONE);
        boolean isDropbox = dropboxAllowed && type == TYPE_DROPBOX;
        radioGroup.check(isDropbox ? R.id.radio_dropbox : R.id.radio_tcp_ip);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> showTypeLayout(checkedId == R.id.radio_dropbox));
        showTypeLayout(isDropbox);

        ((EditText) layout.findViewById(R.id.edit_address)).setText(tcpIp.host);
        ((EditText) layout.findViewById(R.id.edit_port)).setText(String.valueOf(tcpIp.port));
        ((EditText) layout.findViewById(R.id.edit_timeout)).setText(String.valueOf(tcpIp.timeout));
        ((EditText) layout.findViewById(R.id.edit_documents_in_pack)).setText(String.valueOf(tcpIp.itemsInPackage));
        ((EditText) layout.findViewById(R.id.edit_server_path)).setText(dropbox.serverPath);

        layout.findViewById(R.id.button_connect).setOnClickListener(view -> startDropboxSignIn());
        updateConnectButton();
    }

    private void showTypeLayout(boolean isDropbox) {
        layout.findViewById(R.id.layout_tcp_ip).setVisibility(isDropbox ? View.GONE : View.VISIBLE);
        layout.findViewById(R.id.layout_dropbox).setVisibility(isDropbox ? View.VISIBLE : View.GONE);
    }

    private void updateConnectButton() {
        ((Button) layout.findViewById(R.id.button_connect))
                .setText(dropbox.isConnected() ? R.string.reconnect_label : R.string.connect_label);
    }

    /**
     * Values that are not valid numbers keep their previous value, and the user is told which.
     */
    @Override
    protected void onOkClicked() {
        RadioGroup radioGroup = layout.findViewById(R.id.radiogroup_exchange);
        type = isDropboxAllowed() && radioGroup.getCheckedRadioButtonId() == R.id.radio_dropbox
                ? TYPE_DROPBOX : TYPE_TCP_IP;

        List<String> errors = new ArrayList<>();
        tcpIp.host = ((EditText) layout.findViewById(R.id.edit_address)).getText().toString().trim();
        tcpIp.port = readInt(R.id.edit_port, 1, 65535, tcpIp.port, R.string.port_value_is_invalid, errors);
        tcpIp.timeout = readInt(R.id.edit_timeout, 1, Integer.MAX_VALUE, tcpIp.timeout,
                R.string.timeout_value_is_invalid, errors);
        tcpIp.itemsInPackage = readInt(R.id.edit_documents_in_pack, 1, Integer.MAX_VALUE, tcpIp.itemsInPackage,
                R.string.document_in_pack_value_is_invalid, errors);

        String serverPath = ((EditText) layout.findViewById(R.id.edit_server_path)).getText().toString().trim();
        dropbox.serverPath = serverPath.isEmpty() ? DEFAULT_SERVER_PATH : serverPath;

        takeDropboxCredential();

        if (!errors.isEmpty()) {
            Toast.makeText(getContext(), TextUtils.join("\n", errors), Toast.LENGTH_LONG).show();
        }
    }

    private int readInt(int viewId, int min, int max, int previous, int errorRes, List<String> errors) {
        String text = ((EditText) layout.findViewById(viewId)).getText().toString().trim();
        try {
            int value = Integer.parseInt(text);
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException e) {
            logger.warn("Not a number: {}", text);
        }
        errors.add(getContext().getString(errorRes));
        return previous;
    }

    /**
     * Hands on to Dropbox's own sign-in (OAuth 2 with PKCE). Its credential is taken when the
     * settings screen comes back, or at the latest when OK is pressed.
     */
    private void startDropboxSignIn() {
        try {
            Auth.startOAuth2PKCE(activity, Dropbox.APP_KEY, new DbxRequestConfig(Dropbox.CLIENT_IDENTIFIER));
        } catch (RuntimeException e) {
            // The SDK refuses when the manifest does not declare its AuthActivity for the app key.
            logger.error("Failed to start Dropbox sign-in", e);
            AlertHelper.simpleAlertText(activity, e.getLocalizedMessage(), null).show();
            return;
        }
        dropboxSignInStarted = true;
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).setOnResumeListener(this::takeDropboxCredential);
        }
    }

    /**
     * Stores the tokens that Dropbox's sign-in handed back, at once, so they are kept even if the
     * dialog is then cancelled. Nothing happens while no sign-in was started or it gave nothing.
     */
    private void takeDropboxCredential() {
        if (!dropboxSignInStarted) {
            return;
        }
        DbxCredential credential = Auth.getDbxCredential();
        if (credential == null) {
            return;
        }
        dropboxSignInStarted = false;
        if (activity instanceof SettingsActivity) {
            ((SettingsActivity) activity).setOnResumeListener(null);
        }
        dropbox.accessToken = credential.getAccessToken();
        dropbox.tokenExpiresAt = credential.getExpiresAt();
        dropbox.refreshToken = credential.getRefreshToken();
        save();
        if (layout != null) {
            updateConnectButton();
        }
    }
}
