/*
 * Shows an abstract journal screen: a table of saved documents, possibly of several document
 * types, held in the TableTreeLayout with id table_view and filled by a SQL template from the
 * JournalModel. Creation checks that a model and layout exist, then view setup configures the
 * table and restores its saved state. Taps, options and context-menu items start document forms
 * with request codes 101 (new), 102 (open) and 103 (input based on another document), and
 * onActivityResult uses result code 2 to refresh the list and maybe ask for an in-app review. In
 * mode 1 the journal acts as a picker and returns the chosen record instead of opening it. Table
 * state is saved both in onSaveInstanceState and when the views are destroyed.
 */
package com.obnoria.erp.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.data.SavedDocumentTable;
import com.obnoria.erp.dialogs.DeleteRecordConfirmDialog;
import com.obnoria.erp.dialogs.ReportPeriodDialog;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.models.DocumentModel;
import com.obnoria.erp.models.JournalModel;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.CursorUpdateListener;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JournalActivity extends MetadataBaseActivity implements MetadataWithTableViewActivity,
    TableTreeLayout.Listener
{
    private static final Logger logger = LoggerFactory.getLogger(JournalActivity.class);
    /**
     * Holds the document name and record id of the row a context menu was opened on. Built by
     * getRowTagFromMenu; the constructor argument visibleName is stored as documentName and later
     * passed to MetadataHelper.getDocument.
     */
    public static class RowTag
    {
        public String documentName;
        public long id;

        public RowTag(String visibleName, long id)
        {
            this.documentName = visibleName;
            this.id = id;
        }
    }

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DLG_NO_SELECTION = 1;
    private static final int DLG_NO_INHERIT_DOCS = 3;

    // Группа пунктов подменю для меню Ввести документ на основании
    private static final int SUB_MENU_GROUP_FOR_INHERIT_DOCUMENT = 1;

    /**
     * The review prompt needs more than 50 rows and a row count that is a multiple of 10, so 60
     * and 70 qualify while 50 and 55 do not.
     */
    private static final int MIN_DOCS_FOR_REVIEW = 50;
    private static final int DOCS_REVIEW_DELTA = 10;

    @Override
    public JournalModel getModel()
    {
        // Narrowing cast; it throws ClassCastException if the base class holds a model of another
        // type.
        return (JournalModel) super.getModel();
    }

    @Override
    public Journal getMetadata()
    {
        return (Journal) super.getMetadata();
    }

    public void updateListView(CursorUpdateListener onCursorUpdate)
    {
        // Returns quietly when the current layout has no table view, so it is safe to call before
        // views exist.
        TableTreeLayout tableView = (TableTreeLayout) findViewById(R.id.table_view);
        if (tableView == null)
            return;
        tableView.getChildrenView().updateCursor(onCursorUpdate);
    }

    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState)
    {
        // Runs after the base setup so a subclass with no model or layout id fails at creation
        // rather than later inside the table code.
        super.onCreateFromMetadata(savedInstanceState);
        if (getModel() == null)
            throw new NullPointerException("Journal model isn't set");
        if (getLayoutId() == 0)
            throw new NullPointerException("Journal layout isn't set");
    }


    private void showHelperDialog()
    {
        // The assistant dialog manager may return null for the ON_SHOW_HELP_JOURNAL key, in which
        // case nothing is shown.
        Dialog dialog = LiteErp.getConfiguration().
                getAssistenDialogManager().
                getDialog("ON_SHOW_HELP_JOURNAL",
                        this
                        , null);
        if(dialog != null)
        {
            dialog.show();
        }
    }

    @Override
    public int getTableViewId()
    {
        return R.id.table_view;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState)
    {
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        // The style and listener are set before initTableView so the restored table starts with
        // them; the help dialog is requested each time views are initialised, including after
        // recreation.
        setTableViewStyle();
        list.setListener(this);
        initTableView(savedInstanceState);

        showHelperDialog();
    }

    protected void initTableView(Bundle savedInstanceState)
    {
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        // Column settings, SQL and the discriminator column are all set before init, which loads
        // the restored table state. Rows then carry the "_document" value as
        // ItemTag.discriminator, the document name used when opening or deleting a row.
        initColumnSettings();
        setTableViewSql(list);
        list.setDiscriminatorColumn("_document");
        list.init(getRestoredState(savedInstanceState, list).getTableState());
        // A context menu is registered only when the journal's layout metadata gives a menu
        // resource id.
        if(getMetadata().getLayout().getTableViewMenuId() != 0)
            registerForContextMenu(list.getChildrenView());
    }

    protected void setTableViewSql(TableTreeLayout list)
    {
        // Rows are read from the table of the first document type, with the query built by the
        // model's template.
        list.setSql(LiteErpOrmHelper.getTableName(getMetadata().getFirstDocument().getTableClass()),
                getModel().getSQLTemplate());
    }

    private void initColumnSettings()
    {
        final TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        list.setColumnSettingsParams(this, getLayoutId());
    }

    @Override
    protected void onDestroyViews()
    {
        // Saves with a null bundle before finishing the table; the null check covers layouts
        // without a table view.
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        if (list != null)
        {
            saveState(list, null);
            list.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Because && binds tighter than ||, the more-than-one-document check applies only to
        // request code 103; a 103 result in a single-document journal goes to the base class.
        // Result code 2 matches what setSelectResult sends.
        if (requestCode == 101 && resultCode == 2 || requestCode == 102 && resultCode == 2 ||
                requestCode == 103 && resultCode == 2 && getMetadata().getDocumentNames().length > 1)
            onNewDocumentCreated();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onNewDocumentCreated()
    {
        // Обновим список
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        if (list != null)
        {
            // Passing null means no callback runs after the cursor is refreshed.
            list.getChildrenView().updateCursor(null);
        }
        reviewIfReady();
    }

    private void reviewIfReady()
    {
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        // The count comes from the table's current cursor. For example, 60 rows passes both checks
        // and starts the review request, while 61 returns.
        int docsCount = list.getChildrenView().getCursor().getCount();
        if (docsCount <= MIN_DOCS_FOR_REVIEW || docsCount % DOCS_REVIEW_DELTA != 0)
            return;

        ReviewManager manager = ReviewManagerFactory.create(this);
        // The request is asynchronous; on success the review flow is launched with the returned
        // ReviewInfo, and its completion and any failure are only logged.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task ->
        {
            if (task.isSuccessful())
            {
                // We can get the ReviewInfo object
                logger.info("Review flow is requested successfully");
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The flow has finished.
                    logger.info("There user answer on review");
                });
            }
            else
            {
                // There was some problem.
                logger.error("Failed to request review flow", task.getException());
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        // Ids not handled here return null.
        switch (id)
        {
            case DLG_NO_SELECTION:
                return AlertHelper.simpleAlert(this, R.string.document_is_not_selected, null);
            case DLG_NO_INHERIT_DOCS:
                return AlertHelper.simpleAlert(this, R.string.no_inheritance_docs, null);
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        final TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        // Handled items return true; unknown ids go to the base class.
        if (itemId == R.id.new_document)
        {
            newDocument();
        }
        else if (itemId == R.id.filter)
        {
            list.showFilterDialog();
        }
        else if (itemId == R.id.del_send_documents)
        {
            // Only the positive button runs deleteSentDocuments, whose body here is empty.
            AlertHelper.yesNoAlert(this, R.string.delete_sent_documents_confirmation,
                    (dialog, which) ->
                    {
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            return;
                        deleteSentDocuments();
                    }
            ).show();
            return true;
        }
        else if (itemId == R.id.settings)
        {
            list.showColumnSettings(null);
        }
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The base_input_document item is hidden when createInheritsSubMenu returns false, that
        // is, when the row or its document cannot be resolved or declares no inheriting documents.
        int tableViewMenuId = getMetadata().getLayout().getTableViewMenuId();
        if(tableViewMenuId != 0)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(tableViewMenuId, menu);
            // Заполняем названия подменю с остальными вариантами заполнения
            MenuItem inheritBaseDocumentItem = menu.findItem(R.id.base_input_document);
            if(inheritBaseDocumentItem != null)
            {
                inheritBaseDocumentItem.setVisible(createInheritsSubMenu(inheritBaseDocumentItem));
            }
        }
    }

    /**
     * Returns whether the input-on-basis item should be visible. With exactly one inheriting
     * document no submenu is built, and choosing the item uses index 0 in
     * processBaseInputDocumentAction. With several, each found document is added in
     * SUB_MENU_GROUP_FOR_INHERIT_DOCUMENT with its list index as item id, so
     * getInheritDocument(itemId) finds it later. Missing entries are skipped but keep their index,
     * so a list [A, missing, C] gives item ids 0 and 2. An empty list still returns true with an
     * empty submenu.
     */
    protected boolean createInheritsSubMenu(MenuItem item)
    {
        RowTag rowTag = getRowTagFromMenu(item);
        if(rowTag == null)
            return false;
        Document document = MetadataHelper.getDocument(rowTag.documentName);
        if (document == null || document.getInheritDocuments() == null)
            return false;

        List<String> inheritDocs = document.getInheritDocuments();

        if(inheritDocs.size() == 1)
            return true;

        for (int i = 0; i < inheritDocs.size(); i++)
        {
            Document inhDocument = LiteErp.getMetadataManager().getDocuments().get(inheritDocs.get(i));
            if (inhDocument == null)
            {
                logger.warn("Document '{}' isn't found in metadata.", inheritDocs.get(i));
                continue;
            }
            item.getSubMenu().add(SUB_MENU_GROUP_FOR_INHERIT_DOCUMENT, i, Menu.NONE,
                    inhDocument.getLayout().getTitle());
        }
        return true;
    }

    /**
     * Обрабатывает выбранный пункт контекстного меню журнала для документа {@code id}:
     * создание, открытие, удаление, копирование или ввод на основании
     * @param visibleName имя документа
     * @param id идентификатор документа
     */
    protected boolean onListMenuItemSelected(MenuItem item, int itemId, long id, String visibleName)
    {
        if (itemId == R.id.new_document)
        {
            newDocument();
        }
        else if (itemId == R.id.open_document)
        {
            openDocument(visibleName, id);
        }
        else if (itemId == R.id.delete_document)
        {
            new DeleteRecordConfirmDialog(this, id, R.string.delete_document_confirmation,
                    (dialog, which) -> deleteDocument(visibleName,
                            ((DeleteRecordConfirmDialog) dialog).getDocId())).show();
        }
        else if (itemId == R.id.base_input_document)
        {
            processBaseInputDocumentAction(item, visibleName, id);
        }
        else if (itemId == R.id.copy_document)
        {
            copyDocument(visibleName, id);
        }
        else
        {
            return false;
        }
        return true;
    }

    protected void deleteDocument(String visibleName, long id)
    {
        try
        {
            // The list is refreshed only after a successful delete; a DocumentException is
            // rethrown unchecked rather than shown to the user.
            getModel().deleteDocument(visibleName, id);
            TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
            list.getChildrenView().updateCursor(null);
        }
        catch (DocumentException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected void copyDocument(String visibleName, long id)
    {
        // The subclass veto runs before any database work.
        if (!isCopyAllowed(visibleName,id))
            return;
        Document document = MetadataHelper.getDocument(visibleName);
        DocumentModel documentModel = new DocumentModel(document);
        try
        {
            // The next id is taken before saving and becomes part of the copy's number: prefix "A"
            // and next id 42 give "A42". The date and the save date, when the table has one, are
            // both set to the same current time.
            long nextId = LiteErpOrmHelper.getNextId(document.getTableClass());
            documentModel.open(id);
            DocumentTable newDocTable = documentModel.getTable();
            newDocTable.setNumber(String.format("%s%s",documentModel.getMetadata().getPrefix(),nextId));

            long currentDateTime = System.currentTimeMillis();
            newDocTable.setDateTime(currentDateTime);
            if (newDocTable instanceof SavedDocumentTable)
            {
                ((SavedDocumentTable) newDocTable).setSaveDateTime(currentDateTime);
            }
            // The subclass hook sees the old and new ids and can change the copied table before
            // the model is marked new and saved, so the save is not aimed at the opened record.
            onDocumentCopy(id, nextId, newDocTable);
            documentModel.setNew(true);
            documentModel.save();
            TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
            list.getChildrenView().updateCursor(null);
        }
        catch (DocumentException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Default hook allowing every copy; subclasses override it to block copying for some rows.
     */
    protected boolean isCopyAllowed(String visibleName, long id)
    {
        return true;
    }

    /**
     * Empty by default; subclasses supply the actual deletion. It runs only after the user
     * confirms.
     */
    protected void deleteSentDocuments()
    {
    }

    /**
     * @param visibleName имя документа-основания
     * @param id идентификатор документа
     */
    protected void processBaseInputDocumentAction(MenuItem item, String visibleName, long id)
    {
        {
            // When the journal was opened in mode 1 with OPEN_JOURNAL_FOR_BASE_DOC_INPUT, the row
            // is returned as the selection instead of starting a new document.
            Bundle intentData = getIntent().getExtras();
            if (getMode() == 1 && intentData != null &&
                    intentData.getBoolean("OPEN_JOURNAL_FOR_BASE_DOC_INPUT"))
            {
                setSelectResult(id);
                return;
            }
        }

        Document document = MetadataHelper.getDocument(visibleName);

        Document inheritDocument;
        // A submenu item uses its item id as the index into the inheriting-document list, matching
        // createInheritsSubMenu; a plain menu item uses the first entry.
        if (item.getGroupId() == SUB_MENU_GROUP_FOR_INHERIT_DOCUMENT)
            inheritDocument = document.getInheritDocument(item.getItemId());
        else if (document != null && document.getInheritDocuments() != null)
            inheritDocument = document.getInheritDocument(0);
        else
            inheritDocument = null;

        if (inheritDocument == null)
        {
            showDialog(DLG_NO_INHERIT_DOCS);
            return;
        }

        // The base record is passed as a serializable extra under request code 103, which
        // onActivityResult treats as a new document when the journal lists several document types.
        DocumentTable record = (DocumentTable) SQLiteHelper.getRecordById(document.getTableClass(), id);

        Bundle b = new Bundle();
        b.putInt("request_code", 103);
        // Передаем документ-основание
        b.putSerializable("base_doc_table", record);
        startActivityForResult(inheritDocument, 103, b);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        RowTag rowTag = getRowTagFromMenu(item);
        if(rowTag == null)
        {
            // Rows without a tag still consume the event.
            return true;
        }

        return onListMenuItemSelected(item, item.getItemId(), rowTag.id, rowTag.documentName);
    }

    protected RowTag getRowTagFromMenu(MenuItem item)
    {
        return getRowTagFromMenu((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    }

    protected RowTag getRowTagFromMenu(AdapterView.AdapterContextMenuInfo menuInfo)
    {
        // menuInfo is null when the menu was not opened on an adapter row.
        if(menuInfo == null)
        {
            return null;
        }
        TableTreeChildrenView.ItemTag itemTag = (TableTreeChildrenView.ItemTag) menuInfo.targetView.getTag();
        if(itemTag == null)
        {
          return null;
        }
        String docName = itemTag.discriminator;
        if (docName == null)
        {
            // Rows with no discriminator value fall back to the first document name of the
            // journal.
            docName = getMetadata().getDocumentNames()[0];
        }
        return new RowTag(docName, itemTag.id);
    }

    @Override
    public void onTableItemClick(int position, Cell cell, TableTreeChildrenView.ItemTag itemTag)
    {
        // In mode 1 a tap returns the row as the picked record instead of opening it.
        if(getMode() == 1)
        {
            setSelectResult(itemTag.id);
            return;
        }

        String docName = itemTag.discriminator;
        if (docName == null)
        {
            docName = getMetadata().getDocumentNames()[0];
        }
        openDocument(docName, itemTag.id);
    }

    private void setSelectResult(long id)
    {
        Intent intent = new Intent();
        intent.putExtra("id",id);
        // The record is loaded from the first document type's table, whatever the row's
        // discriminator; the activity then finishes with result code 2.
        intent.putExtra("table_record", (DocumentTable)
                SQLiteHelper.getRecordById(getMetadata().getFirstDocument().getTableClass(), id));
        setResult(2, intent);
        finish();
    }


    /**
     * Загружает форму для ввода нового документа
     */
    public void newDocument()
    {
        // Request code 101 is handled in onActivityResult, which refreshes the list on result code
        // 2.
        startActivityForResult(getMetadata().getFirstDocument(), 101);
    }

    /**
     * Загружает форму для просмотра или редактирования текущего документа
     * @param id идентификатор документа
     */
    public void openDocument(String visibleName, long id)
    {
        Bundle b = new Bundle();
        b.putLong("id", id);
        // A null name falls back to the first document type; request code 102 triggers a refresh
        // when the form returns result code 2.
        startActivityForResult(visibleName == null ? getMetadata().getFirstDocument() :
                MetadataHelper.getDocument(visibleName), 102, b);
    }

    /**
     * Opens a period dialog whose earliest date comes from the table's cursor. On the positive
     * button JournalModel.getReport totals the given fields over the cursor rows in the chosen
     * range, and a null result shows the no-data text.
     */
    public void showReport(final String[] fields)
    {
        final TableTreeLayout table = (TableTreeLayout) findViewById(R.id.table_view);
        ReportPeriodDialog dlg = new ReportPeriodDialog(this,
                (dialog, which) ->
                {
                    if (which != DialogInterface.BUTTON_POSITIVE)
                        return;
                    ReportPeriodDialog rpd = (ReportPeriodDialog) dialog;
                    JournalModel.ReportResults results =
                            JournalModel.getReport(rpd.getDateFrom(), rpd.getDateTill(), table.getCursor(), fields);
                    if(results == null)
                    {
                        rpd.setReportInfo(getResources().
                                getString(R.string.text_no_report_data_set));
                        return;
                    }
                    StringBuilder infoText = new StringBuilder();
                    infoText.append(getResources().getText(R.string.count_of_docs));
                    infoText.append(": ");
                    infoText.append(results.count);
                    infoText.append(LiteErp.LINE_SEPARATOR);

                    // One line per field, labelled with the column's display name or the raw field
                    // name when no column settings exist, with no separator after the last. Fields
                    // {"sum","qty"} give three lines, the count line included.
                    for (int i = 0; i < fields.length; i++)
                    {
                        ColumnSettings colST = table.getChildrenView().getColumnSettings().getColumn(fields[i]);
                        if(colST != null)
                        {
                            infoText.append(colST.getDisplayName());
                            infoText.append(": ");
                        }
                        else
                        {
                            infoText.append(fields[i]);
                            infoText.append(": ");
                        }

                        infoText.append(Utils.getRoundedDecimalString(results.values[i]));

                        if (i < fields.length - 1)
                            infoText.append(LiteErp.LINE_SEPARATOR);
                    }
                    rpd.setReportInfo(infoText.toString());
                });
        dlg.setMinDate(JournalModel.getMinDate(table.getCursor()));
        dlg.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        TableTreeLayout list = (TableTreeLayout) findViewById(R.id.table_view);
        // The table state is stored under "state" before saveState and the base class also write
        // to the bundle.
        outState.putSerializable("state", list.getState());
        saveState(list, outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * No-op hook called during copyDocument before the copy is saved.
     */
    protected void onDocumentCopy(long oldId, long newId, DocumentTable newDocTable)
    {

    }

    /**
     * No-op hook for the table listener; subclasses may adjust cells as rows are bound.
     */
    @Override
    public void onTableCellDataBinding(Cell cell, TableTreeChildrenView.ItemTag itemTag, Cursor cursor)
    {

    }
}
