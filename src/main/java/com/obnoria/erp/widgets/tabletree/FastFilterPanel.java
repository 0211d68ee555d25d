package com.obnoria.erp.widgets.tabletree;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.obnoria.erp.data.FastFilterSettingTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;

import java.sql.SQLException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field with a toolbar to be able apply fast filters
 */
public class FastFilterPanel extends RelativeLayout {
  private static final Logger logger = LoggerFactory.getLogger(FastFilterPanel.class);

  private String tableName;
  private Set<String> fieldNames;
  private Listener listener;

  /**
   * Called when FTS index creation is finished
   */
  public interface OnFtsIndexCreated {
    /**
     * FTS index is recreated.
     */
    void onUpdated();
  }

  /**
   * Text change listener
   */
  public interface Listener {
    /**
     * Called when edit box value changed.
     * @param text new text
     */
    void onTextChanged(CharSequence text);

    /**
     * Called when clear button clicked.
     */
    void onClearButtonClicked();
  }

  private final Handler handler = new Handler();

  public FastFilterPanel(Context context) {
    super(context);
    init();
  }

  public FastFilterPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.
        LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.tabletree_fast_filter, this);

    // The clear button only resets the text when a listener is set; the listener is notified
    // before the text is emptied, so it also receives an empty onTextChanged afterwards.
    findViewById(R.id.button_clear).setOnClickListener(view -> {
      if (listener != null) {
        listener.onClearButtonClicked();
        EditText editText = findViewById(R.id.text);
        editText.setText("");
      }
    });

    EditText editText = findViewById(R.id.text);

    editText.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every keystroke, including text set through setText, so the listener sees
            // programmatic changes too.
            if (listener != null) {
              listener.onTextChanged(s);
            }
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void afterTextChanged(Editable s) {
          }
        });
  }

  /**
   * Sets table name and loads its fast filter field names.
   * @param tableName table name.
   */
  public void setTableName(String tableName) {
    // Must be called before createFtsIndex or setFieldNames, which both read tableName and
    // fieldNames.
    this.tableName = tableName;
    try {
      fieldNames = FastFilterSettingTable.getFastFilterColumns(tableName);
    } catch (SQLException exc) {
      // A database failure here is not recoverable by callers, so it is rethrown unchecked.
      throw new IllegalStateException(exc);
    }
  }

  /**
   * Sets listener of text changes.
   * @param listener listener.
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  /**
   * Sets text.
   * @param text text.
   */
  public void setText(String text) {
    EditText editText = findViewById(R.id.text);
    editText.setText(text);
  }

  /**
   * Gets text.
   * @return text.
   */
  public String getText() {
    EditText editText = findViewById(R.id.text);
    Editable edit = editText.getText();
    if (edit == null) {
      return "";
    } else {
      return edit.toString();
    }
  }

  /**
   * Gets field names which are enabled for fast filter.
   * @return fields names.
   */
  public Set<String> getFieldNames() {
    return fieldNames;
  }

  /**
   * Sets field names which are enabled for fast filter. This method immediately execute replacing
   * of the appropriate service table in the database. But FTS index will be recreate another
   * method #createFtsIndex().
   * For example:
   * <pre>fastFilterPanel.setFieldNames(new HashSet<String>{"one", "two"});
   * fastFilterPanel.createFtsIndex(null);</pre>
   * @param fieldNames field names.
   */
  public void setFieldNames(Set<String> fieldNames) throws SQLException {
    // Delete and inserts run in one transaction so the table never keeps a half-replaced set of
    // columns; the in-memory set is updated only after the commit succeeds.
    TransactionManager.callInTransaction(
        LiteErpOrmHelper.getInstance()
            .getConnectionSource(),
        () -> {
          Dao<FastFilterSettingTable, Integer> dao = LiteErpOrmHelper.getInstance()
              .getDao(FastFilterSettingTable.class);
          DeleteBuilder<FastFilterSettingTable, Integer> deleteBuilder = dao.deleteBuilder();
          Where<FastFilterSettingTable, Integer> where = deleteBuilder.where();
          where.eq("table_name", tableName);
          dao.delete(deleteBuilder.prepare());

          // An empty set leaves no rows for the table, which createFtsIndex treats as dropping the
          // index.
          for (String fieldName : fieldNames) {
            FastFilterSettingTable fastSearchField = new FastFilterSettingTable();
            fastSearchField.setTableName(tableName);
            fastSearchField.setColumnName(fieldName);
            dao.create(fastSearchField);
          }

          return null;
        });
    this.fieldNames = fieldNames;
  }

  /**
   * Recreates FTS index on the specified table
   * @param onFtsIndexCreated Listener. Can be null
   */
  public void createFtsIndex(OnFtsIndexCreated onFtsIndexCreated) {
    // With no fields there is nothing to index, so the existing FTS table is dropped and the
    // callback fires synchronously on the caller's thread.
    if (fieldNames.size() == 0) {
      logger.warn("No FTS-fields are specified. The index won't be created");
      SQLiteHelper.deleteFtsTable(tableName);
      if (onFtsIndexCreated != null) {
        onFtsIndexCreated.onUpdated();
      }
      return;
    }
    ProgressDialog dlg =
        ProgressDialog.show(getContext(), "", getContext().getString(R.string.fts_creating));

    // Index creation runs off the UI thread; the callback and dialog dismissal are posted back
    // through the handler created with this view.
    new Thread() {
      @Override
      public void run() {
        // The field set is copied to an array here, on the worker thread, when the thread runs.
        SQLiteHelper.createFtsTable(tableName, fieldNames.toArray(new String[0]));
        handler.post(
            () -> {
              if (onFtsIndexCreated != null) {
                onFtsIndexCreated.onUpdated();
              }
              Utils.dismissProgressDialog(dlg);
            });
      }
    }.start();
  }
}
