package com.obnoria.erp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.data.DocumentTableTable;
import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.PhotoHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.models.DocumentModel;
import com.obnoria.erp.print.DocumentChunk;
import com.obnoria.erp.print.DocumentFormDefinition;
import com.obnoria.erp.print.DocumentOutputCoordinator;
import com.obnoria.erp.print.DocumentOutputType;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.TableState;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base screen of a document: its header and sub tables (document lines). The mode, taken from the
 * journal's request code, says whether a new document is made (101), an existing one is opened by
 * the "id" extra (102) or a new one is made on a base document passed as "base_doc_table" (103).
 * Saving finishes with result 2, on which the journal refreshes its list. The options menu holds
 * save, print, PDF share and preview, and photo.
 */
public abstract class DocumentActivity extends MetadataBaseActivity {
    private static final Logger logger = LoggerFactory.getLogger(DocumentActivity.class);

    public static final int MODE_NEW_DOCUMENT = 101;
    public static final int MODE_OPEN_DOCUMENT = 102;
    public static final int MODE_BASE_DOCUMENT_INPUT = 103;

    public static final String EXTRA_BASE_DOC_TABLE = "base_doc_table";
    /**
     * Read by JournalActivity: a journal opened with it returns the row picked for base input.
     */
    public static final String EXTRA_OPEN_JOURNAL_FOR_BASE_DOC_INPUT = "OPEN_JOURNAL_FOR_BASE_DOC_INPUT";

    protected static final int REQUEST_CODE_PHOTO = REQUEST_CODE_USER + 10;
    /**
     * Folder under the app's external files folder where document photos are written.
     */
    public static final String PHOTO_DIRECTORY = "photos";

    private static final String SUB_TABLE_ROWS_VARIABLE = "table";
    private static final String HEADER_VARIABLE = "doc";

    /**
     * A sub table of the document: its lines table shown in a TableTreeLayout of the layout, with
     * an optional row context menu.
     */
    protected static class SubTable {
        public final String name;
        public final int tableViewId;
        public final Class<? extends DocumentTableTable> tableClass;
        public final int contextMenuId;

        SubTable(String name, int tableViewId, Class<? extends DocumentTableTable> tableClass, int contextMenuId) {
            this.name = name;
            this.tableViewId = tableViewId;
            this.tableClass = tableClass;
            this.contextMenuId = contextMenuId;
        }
    }

    private interface FormAction {
        void run(DocumentFormDefinition form);
    }

    private final List<SubTable> subTables = new ArrayList<>();
    /**
     * The sub table whose row context menu is open.
     */
    private SubTable contextMenuSubTable;

    @Override
    public DocumentModel getModel() {
        return (DocumentModel) super.getModel();
    }

    @Override
    public Document getMetadata() {
        return (Document) super.getMetadata();
    }

    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        super.onCreateFromMetadata(savedInstanceState);
        if (getModel() == null)
            throw new NullPointerException("Document model isn't set");
        if (getLayoutId() == 0)
            throw new NullPointerException("Document layout isn't set");
    }

    /**
     * Registers the sub tables with addSubTable. Called before the document is loaded, so only
     * the registration may happen here.
     */
    protected abstract void initSubTables();

    /**
     * @param name          name of the sub table, passed back to the sub table hooks
     * @param tableViewId   id of the TableTreeLayout that shows it
     * @param tableClass    lines table; its rows are those whose doc_id is this document's id
     * @param contextMenuId menu shown on a long press on a row, 0 for none
     */
    protected void addSubTable(String name, int tableViewId, Class<? extends DocumentTableTable> tableClass, int contextMenuId) {
        subTables.add(new SubTable(name, tableViewId, tableClass, contextMenuId));
    }

    protected List<SubTable> getSubTables() {
        return subTables;
    }

    /**
     * Subclasses build their views (tabs) first and then call this. On a fresh start the document
     * is made or opened as the mode says; after recreation the model already holds it.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        subTables.clear();
        initSubTables();
        if (savedInstanceState == null) {
            initDocument();
        }
        for (SubTable subTable : subTables) {
            initSubTableView(subTable);
        }
        updateView();
        if (savedInstanceState == null) {
            if (getModel().isNew()) {
                checkRecordsInNewDocument();
            }
            showHelperDialog();
        }
    }

    private void initDocument() {
        switch (getMode()) {
            case MODE_OPEN_DOCUMENT:
                long id = getIntent().getLongExtra(EXTRA_ID, 0);
                getModel().open(id);
                getModel().setNew(false);
                break;
            case MODE_BASE_DOCUMENT_INPUT:
                newDocument();
                DocumentTable baseDocument = (DocumentTable) getIntent().getSerializableExtra(EXTRA_BASE_DOC_TABLE);
                if (baseDocument != null) {
                    onBaseDocumentSelected(baseDocument);
                }
                break;
            default:
                newDocument();
        }
    }

    private void newDocument() {
        getModel().newDocument();
        getModel().setNew(true);
    }

    /**
     * The id of a new document is reserved but not saved, so lines left by a new document that
     * was closed unsaved belong to it. The user keeps them or has them deleted.
     */
    private void checkRecordsInNewDocument() {
        boolean recordsFound = false;
        for (SubTable subTable : subTables) {
            if (getModel().getSubTablesRecordsCount(subTable.tableClass) > 0) {
                recordsFound = true;
                break;
            }
        }
        if (!recordsFound) {
            return;
        }
        AlertHelper.yesNoAlert(this, R.string.records_are_found_in_new_document, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                deleteSubTablesRecords();
            } else {
                getModel().setModified(true);
            }
            updateSubTables();
        }).show();
    }

    private void initSubTableView(SubTable subTable) {
        TableTreeLayout tableView = findViewById(subTable.tableViewId);
        if (StyleHelper.getThemeType() == StyleHelper.THEME_LIGHT) {
            tableView.setTheme(R.style.TableTreeLight);
        } else {
            tableView.setTheme(R.style.TableTreeDark);
        }
        tableView.setListener(new SubTableListener(subTable));
        // Column settings of the lines are kept under the document layout.
        tableView.setColumnSettingsParams(this, getLayoutId());
        String tableName = LiteErpOrmHelper.getTableName(subTable.tableClass);
        tableView.setSql(tableName, getModel().getSubTableSqlNoHierarchy(tableName));
        tableView.init(TableState.getDefaultState(null));
        if (subTable.contextMenuId != 0) {
            registerForContextMenu(tableView.getChildrenView());
        }
    }

    protected TableTreeLayout getSubTableView(String name) {
        SubTable subTable = getSubTable(name);
        return subTable == null ? null : (TableTreeLayout) findViewById(subTable.tableViewId);
    }

    private SubTable getSubTable(String name) {
        for (SubTable subTable : subTables) {
            if (subTable.name.equals(name)) {
                return subTable;
            }
        }
        return null;
    }

    /**
     * Reloads the rows of every sub table; onSubTableUpdated follows once each is reloaded.
     */
    protected void updateSubTables() {
        for (SubTable subTable : subTables) {
            TableTreeLayout tableView = findViewById(subTable.tableViewId);
            if (tableView != null) {
                tableView.updateCursor(() -> onSubTableUpdated(subTable.name));
            }
        }
    }

    /**
     * Called when a sub table has reloaded its rows; shows the header again, keeping what the user
     * typed.
     */
    protected void onSubTableUpdated(String subTableName) {
        updateModel();
        updateView();
    }

    /**
     * Deletes the lines of this document from every sub table (a new document closed unsaved).
     */
    protected void deleteSubTablesRecords() {
        for (SubTable subTable : subTables) {
            getModel().deleteSubTableRecords(subTable.tableClass, getModel().getId());
        }
    }

    /**
     * A tap on a sub table row. Rows are read-only unless a subclass handles it.
     */
    protected void onSubTableItemClick(String subTableName, TableTreeChildrenView.ItemTag itemTag) {
        logger.debug("Row {} of sub table {} is tapped", itemTag.id, subTableName);
    }

    /**
     * An item of a sub table row's context menu; returns true when handled.
     */
    protected boolean onSubTableContextItemSelected(String subTableName, MenuItem item, long rowId) {
        return false;
    }

    private class SubTableListener implements TableTreeLayout.Listener {
        private final SubTable subTable;

        SubTableListener(SubTable subTable) {
            this.subTable = subTable;
        }

        @Override
        public void onTableItemClick(int position, Cell cell, TableTreeChildrenView.ItemTag itemTag) {
            if (isEditable()) {
                onSubTableItemClick(subTable.name, itemTag);
            }
        }

        @Override
        public void onTableCellDataBinding(Cell cell, TableTreeChildrenView.ItemTag itemTag, Cursor cursor) {
        }

        @Override
        public void onFilterDialogInit(FilterTableDialog filterDialog) {
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        contextMenuSubTable = null;
        // Rows of a document that may not be changed get no menu.
        if (!isEditable()) {
            return;
        }
        for (SubTable subTable : subTables) {
            TableTreeLayout tableView = findViewById(subTable.tableViewId);
            if (subTable.contextMenuId != 0 && tableView != null && v == tableView.getChildrenView()) {
                contextMenuSubTable = subTable;
                getMenuInflater().inflate(subTable.contextMenuId, menu);
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (contextMenuSubTable != null && menuInfo != null) {
            TableTreeChildrenView.ItemTag itemTag = (TableTreeChildrenView.ItemTag) menuInfo.targetView.getTag();
            if (itemTag != null && onSubTableContextItemSelected(contextMenuSubTable.name, item, itemTag.id)) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroyViews() {
        for (SubTable subTable : subTables) {
            TableTreeLayout tableView = findViewById(subTable.tableViewId);
            if (tableView != null) {
                tableView.finish();
            }
        }
    }

    private void showHelperDialog() {
        Dialog dialog = LiteErp.getConfiguration().getAssistenDialogManager()
                .getDialog("ON_SHOW_HELP_DOCUMENT", this, null);
        if (dialog != null) {
            dialog.show();
        }
    }

    // ---------------------------------- state and saving ----------------------------------

    /**
     * False when the document may only be looked at: no saving, no changes of lines.
     */
    protected boolean isEditable() {
        return true;
    }

    protected void setModified() {
        getModel().setModified(true);
    }

    /**
     * Checks the header before saving; shows the reason and returns false when it can't be saved.
     */
    protected boolean validateDocument() {
        return true;
    }

    /**
     * Copies the views into the model, checks and saves it, and sets result 2 for the journal.
     */
    protected boolean saveDocument() {
        updateModel();
        if (!validateDocument()) {
            return false;
        }
        try {
            getModel().save();
        } catch (DocumentException e) {
            logger.error("Failed to save document", e);
            AlertHelper.simpleAlertText(this, e.getMessage(), null).show();
            return false;
        }
        getModel().setNew(false);
        setResult(RESULT_SELECTED);
        return true;
    }

    /**
     * A new or changed document asks whether to save it, after the "onCloseDocument" help.
     */
    @Override
    public void onBackPressed() {
        if (getModel() == null || !isEditable()) {
            super.onBackPressed();
            return;
        }
        updateModel();
        if (!getModel().isNew() && !getModel().isModified()) {
            super.onBackPressed();
            return;
        }
        Dialog helpDialog = LiteErp.getConfiguration().getAssistenDialogManager()
                .getDialog("onCloseDocument", this, this::askSaveOnClose);
        if (helpDialog != null) {
            helpDialog.show();
        }
    }

    private void askSaveOnClose() {
        AlertHelper.yesNoCancelAlert(this, R.string.new_document_save_confirmation, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (saveDocument()) {
                    finish();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // The lines of an unsaved new document would belong to no document.
                if (getModel().isNew()) {
                    deleteSubTablesRecords();
                }
                finish();
            }
        }).show();
    }

    // ---------------------------------- menu ----------------------------------

    @Override
    protected void onMenuCreated(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.ok_document);
        if (saveItem != null) {
            saveItem.setVisible(isEditable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.ok_document) {
            if (saveDocument()) {
                finish();
            }
        } else if (id == R.id.print) {
            chooseForm(DocumentOutputType.PRINT, R.string.no_print_form, form ->
                    DocumentOutputCoordinator.getInstance().print(this, form, createDocumentChunk()));
        } else if (id == R.id.share_document) {
            chooseForm(DocumentOutputType.PDF_SHARE, R.string.no_pdf_form, form ->
                    DocumentOutputCoordinator.getInstance().sharePdf(this, form, createDocumentChunk(),
                            getModel().getTable().getNumber()));
        } else if (id == R.id.preview_document) {
            chooseForm(DocumentOutputType.PDF_SHARE, R.string.no_pdf_form, form ->
                    DocumentOutputCoordinator.getInstance().previewPdf(this, form, createDocumentChunk(),
                            getModel().getTable().getNumber()));
        } else if (id == R.id.photo) {
            takePhoto();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // ---------------------------------- print and PDF ----------------------------------

    /**
     * Runs the action on the only form of this document, or on the one the user picks; with no
     * form the noFormMessage is shown.
     */
    private void chooseForm(DocumentOutputType outputType, int noFormMessage, final FormAction action) {
        String documentName = LiteErp.getNameAliases().get(getMetadata().getName());
        final List<DocumentFormDefinition> forms = DocumentOutputCoordinator.getInstance()
                .getForms(documentName, Locale.getDefault(), outputType);
        if (forms.isEmpty()) {
            Toast.makeText(this, noFormMessage, Toast.LENGTH_LONG).show();
            return;
        }
        if (forms.size() == 1) {
            action.run(forms.get(0));
            return;
        }
        String[] presentations = new String[forms.size()];
        for (int i = 0; i < forms.size(); i++) {
            presentations[i] = forms.get(i).getPresentation();
        }
        new AlertDialog.Builder(this)
                .setItems(presentations, (dialog, which) -> action.run(forms.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The template data: the header under "doc" and the lines of the first sub table under
     * "table" (of any other under its name), with "_display" values by the document layout's
     * column settings.
     */
    protected DocumentChunk createDocumentChunk() {
        updateModel();
        DocumentChunk chunk = new DocumentChunk();
        chunk.setTableRecord(HEADER_VARIABLE, getModel().getTable(), 0);
        for (int i = 0; i < subTables.size(); i++) {
            SubTable subTable = subTables.get(i);
            String variable = i == 0 ? SUB_TABLE_ROWS_VARIABLE : subTable.name;
            String tableName = LiteErpOrmHelper.getTableName(subTable.tableClass);
            for (Long rowId : getModel().getSubTablesIds(subTable.tableClass)) {
                chunk.addSubTableRecord(variable, tableName, rowId, getLayoutId());
            }
        }
        onDocumentChunkCreated(chunk);
        return chunk;
    }

    /**
     * Lets a configuration add its own template data, e.g. the company and the references.
     */
    protected void onDocumentChunkCreated(DocumentChunk chunk) {
        logger.debug("Document chunk of {} has {} variables", getMetadata().getName(), chunk.getTags().size());
    }

    // ---------------------------------- photo ----------------------------------

    /**
     * Checks whether a photo may be taken now, telling the user why not.
     */
    protected boolean isPhotoAllowed() {
        return true;
    }

    protected void takePhoto() {
        if (!isPhotoAllowed()) {
            return;
        }
        try {
            PhotoHelper.dispatchTakePictureIntent(this, REQUEST_CODE_PHOTO, PHOTO_DIRECTORY, getPhotoFilePrefix());
        } catch (IOException | InstantiationException e) {
            logger.error("Failed to take a photo", e);
            AlertHelper.simpleAlertText(this, e.getLocalizedMessage(), null).show();
        }
    }

    /**
     * Photo files of this document start with the document name and number, e.g. "order_O-12_".
     */
    protected String getPhotoFilePrefix() {
        String number = getModel().getTable().getNumber();
        return getMetadata().getName() + "_" + (number == null ? "" : number.replaceAll("[^\\p{L}\\p{Nd}._-]+", "_")) + "_";
    }

    /**
     * True when a photo of this document has been written.
     */
    public boolean isPhotoTaken() {
        File directory = new File(getExternalFilesDir(null), PHOTO_DIRECTORY);
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }
        String prefix = getPhotoFilePrefix();
        for (File file : files) {
            if (file.isFile() && file.length() > 0 && file.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------- base document ----------------------------------

    /**
     * Lets the user pick the base document from the journal of one of the document's base
     * documents; the picked one goes to onBaseDocumentSelected.
     */
    public void selectBaseDocument(final View view) {
        final Document document = getMetadata();
        int count = document.getBaseDocumentsCount();
        if (count == 0) {
            logger.warn("Document {} has no base documents", document.getName());
            return;
        }
        if (count == 1) {
            selectBaseDocument(view, document.getBaseDocument(0));
            return;
        }
        final List<Document> baseDocuments = new ArrayList<>();
        List<String> presentations = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Document baseDocument = document.getBaseDocument(i);
            if (baseDocument != null) {
                baseDocuments.add(baseDocument);
                presentations.add(baseDocument.getPresentation());
            }
        }
        new AlertDialog.Builder(this)
                .setItems(presentations.toArray(new String[0]),
                        (dialog, which) -> selectBaseDocument(view, baseDocuments.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void selectBaseDocument(View view, Document baseDocument) {
        if (baseDocument == null) {
            return;
        }
        Journal journal = MetadataHelper.getJournalByDocName(baseDocument.getName());
        if (journal == null) {
            logger.warn("No journal lists only document {}", baseDocument.getName());
            AlertHelper.simpleAlert(this, R.string.document_is_not_selected, null).show();
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_OPEN_JOURNAL_FOR_BASE_DOC_INPUT, true);
        selectFromJournal(view, journal, extras, (viewId, record) -> {
            onBaseDocumentSelected((DocumentTable) record);
            setModified();
            updateView();
        });
    }

    /**
     * Fills the new document from its base document (mode 103, or a base document picked with
     * selectBaseDocument).
     */
    protected void onBaseDocumentSelected(DocumentTable baseDocument) {
        logger.info("Base document {} is ignored by {}", baseDocument.getNumber(), getMetadata().getName());
    }
}
