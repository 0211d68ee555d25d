/*
 * Holds the parsed application metadata: references, documents and journals keyed by name in
 * insertion order, plus custom tables built at runtime. readMetadata returns a fresh instance on
 * each call. It skips the cache step, which never reports a usable cache, then calls
 * checkMetadataFiles, parses metadata.xml with MetadataXMLParser and rejects the result if
 * MetadataValidator fails. Custom tables start as an empty immutable map and are filled only by
 * loadCustomTables. That method reads custom_tables.xml from the app's files directory and turns
 * each parsed table into a CUSTOM_TABLE entry with a layout, menu, main-menu icon and roles.
 */
package com.obnoria.erp.managers;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.obnoria.erp.activities.CustomTableActivity;
import com.obnoria.erp.extensions.customtable.CustomTable;
import com.obnoria.erp.extensions.customtable.CustomTablesParser;
import com.obnoria.erp.extensions.customtable.ParserException;
import com.obnoria.erp.helpers.IOHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.metadata.Icon;
import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.metadata.Layout;
import com.obnoria.erp.metadata.MetadataBase;
import com.obnoria.erp.metadata.MetadataParseException;
import com.obnoria.erp.metadata.MetadataType;
import com.obnoria.erp.metadata.MetadataValidator;
import com.obnoria.erp.metadata.MetadataXMLParser;
import com.obnoria.erp.metadata.Reference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataManager {

    private static final String METADATA_FILE_NAME = "metadata.xml";
    public static final String CUSTOM_TABLES_FILENAME = "custom_tables.xml";
    private static final Logger logger = LoggerFactory.getLogger(MetadataManager.class);
    private final Map<String, Reference> references;
    private final Map<String, Document> documents;
    private final Map<String, Journal> journals;
    /**
     * Not final because loadCustomTables replaces the whole map on each call.
     */
    private Map<String, MetadataBase> customTables;

    public MetadataManager() {
        references = new LinkedHashMap<>();
        documents = new LinkedHashMap<>();
        journals = new LinkedHashMap<>();
        // Collections.emptyMap is immutable, so nothing may be put into it; getCustomTables and
        // getMetadata see no tables until loadCustomTables installs a real map.
        customTables = Collections.emptyMap();
    }

    public static MetadataManager readMetadata() throws MetadataParseException {
        if (isMetadataCacheRelevant()) {
            return getCachedMetadata();
        }
        try {
            // The raw metadata.xml resource is handed to IOHelper.copyRawResourceToFile under the
            // same name the parser then reads, so this step must come before parsing; its
            // IOException is rethrown as MetadataParseException.
            checkMetadataFiles();
        } catch (IOException e) {
            throw new MetadataParseException("Error while checking metadata files: " + e.getMessage());
        }
        MetadataManager metaManager = MetadataXMLParser.parse(METADATA_FILE_NAME);
        MetadataValidator metadataValidator = new MetadataValidator();
        // Parsing can succeed while the content is still invalid; the validator's own findings go
        // to the log, and only this generic message reaches the caller.
        if (!metadataValidator.validate(metaManager)) {
            throw new MetadataParseException("Metadata is parsed well but it contains invalid data. See log for details.");
        }

        return metaManager;
    }

    private static MetadataManager getCachedMetadata() {
        // Metadata caching isn't implemented
        return null;
    }

    private static boolean isMetadataCacheRelevant() {
        // Without a cache, metadata is always read from file
        return false;
    }

    private static void checkMetadataFiles() throws IOException {
        IOHelper.copyRawResourceToFile(LiteErp.getAppContext(), METADATA_FILE_NAME);
    }

    public Map<String, Reference> getReferences() {
        return references;
    }

    public Map<String, Document> getDocuments() {
        return documents;
    }

    public Map<String, Journal> getJournals() {
        return journals;
    }

    public Map<String, MetadataBase> getCustomTables() {
        return customTables;
    }

    /**
     * Returns null for an unknown name; a null type throws NullPointerException from the switch.
     */
    public MetadataBase getMetadata(String metadataName, MetadataType type) {
        switch (type) {
            case REFERENCE:
                return getReferences().get(metadataName);
            case DOCUMENT:
                return getDocuments().get(metadataName);
            case JOURNAL:
                return getJournals().get(metadataName);
            case CUSTOM_TABLE:
                return customTables.get(metadataName);
        }
        return null;
    }

    public void loadCustomTables(Context context) {
        // The new map is installed before parsing, so a parse failure leaves no custom tables at
        // all rather than the ones from an earlier load.
        customTables = new LinkedHashMap<>();
        CustomTablesParser parser = new CustomTablesParser();
        File file = new File(context.getFilesDir(), CUSTOM_TABLES_FILENAME);
        List<CustomTable> customTableList;
        try {
            customTableList = parser.parse(file);
        } catch (ParserException e) {
            logger.error("Failed to parse custom tables file", e);
            // The toast is shown only for an Activity context; other contexts get the log entry
            // alone.
            if (context instanceof Activity) {
                Utils.showToast((Activity) context, R.string.failed_parse_custom_tables, Toast.LENGTH_LONG);
            }
            return;
        }
        int i = 0;
        for (CustomTable ctable : customTableList) {
            // Icons cycle through four drawables by position: the table at index 0 gets
            // ic_main_table_1, index 3 gets ic_main_table_4, and index 5 gets ic_main_table_2. If
            // the drawable does not exist, getIdentifier returns 0.
            int idc = context.getResources().getIdentifier("ic_main_table_" + (i % 4 + 1), "drawable",
                    context.getPackageName());
            MetadataBase table = new MetadataBase(MetadataType.CUSTOM_TABLE);
            table.setActivityClass(CustomTableActivity.class);
            table.setName(ctable.getTableName());
            table.setPresentation(ctable.getLabel());
            Layout layout = new Layout(R.layout.custom_table, ctable.getLabel());
            layout.setMenuId(R.menu.custom_table);
            table.setLayout(layout);
            Icon icon = new Icon(ctable.getLabel(), idc);
            icon.setShowInMainMenu(true);
            table.setIcon(icon);
            table.setRoles(Arrays.asList("full", "medium"));
            // Tables are keyed by table name, so a duplicate name replaces the earlier entry's
            // value while keeping its original position in the map.
            customTables.put(table.getName(), table);
            i++;
        }
    }
}
