/*
 * Shows one cursor row as a text dialog, with one "Display name: value" line per column.
 * show(cursor, colInfo) first calls formatCursorData, which filters and formats the columns into
 * strFormatData. A parent column is turned into a root-first path by recursive appendParentName
 * lookups. show then puts that text into the dialog's TextView. The content view is inflated on
 * the first show and reused afterwards, so each later show only replaces the text.
 */
package com.obnoria.erp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.settings.ReferencesSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceDetailDialog extends Dialog {

	/**
	 * Column names that are never displayed. appendBadFields adds to "group" and "_id"; duplicates
	 * do no harm because isBadField only tests membership.
	 */
	private final ArrayList<String> badFields = new ArrayList<>(Arrays.asList("group", "_id"));
	private static final Logger logger = LoggerFactory.getLogger(ReferenceDetailDialog.class);
	private View contentView;
	private String strFormatData;
	
	public ReferenceDetailDialog(Activity activity) {
		super(activity, StyleHelper.getDialogTheme());
	}
	
	public void appendBadFields(List<String> badFields){
		this.badFields.addAll(badFields);
	}

	private void formatCursorData(Cursor cursor, List<ColumnSettings> colInfo) {
		if (cursor == null || cursor.isClosed() || colInfo == null || colInfo.isEmpty())
			return;

		// Parent lines are possible only when the first column's table has a "code" column,
		// because appendParentName looks up parent records by code.
		boolean withParents = SQLiteHelper.hasColumn(colInfo.get(0).getTable(), "code");

		ReferencesSettings settings = (ReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS");
		withParents = withParents
				&& settings != null
				&& settings.isShowParentsInDetails();

		StringBuilder strInsDate = new StringBuilder();

		for (ColumnSettings ci : colInfo) {
			int columnIndex = cursor.getColumnIndex(ci.getColumnName());
			if(columnIndex != -1 && !isBadField(ci.getColumnName())) {
				String data = Utils.getFormatData(ci, cursor, columnIndex);
				// Columns whose formatted value is null are dropped. The parent column is also
				// dropped when parents are turned off or when it holds the top parent code, so a
				// root record gets no parent line.
				if (data == null || (ci.getColumnName().equals("parent")
						&& (!withParents || ReferenceModel.topParentCode.equals(data))))
					continue;

				strInsDate.append(ci.getDisplayName()).append(": ");
				if (ci.getColumnName().equals("parent")) {
					StringBuilder parent = new StringBuilder();
					appendParentName(parent, ci.getTable(), data);
					strInsDate.append(parent);
				} else {
					strInsDate.append(data);
				}
				strInsDate.append("\n");
			}
		}
		// Removes the newline after the last line; if nothing was appended, the text stays empty.
		if (strInsDate.length() > 0)
			strInsDate.deleteCharAt(strInsDate.length()-1);
		
		// When the input check at the top returns early, this line is not reached and
		// strFormatData keeps the previous call's text, or null before any call.
		strFormatData = strInsDate.toString();
	}

	/**
	 * Ancestors are appended before the record itself. For Apples → Fruit → Food (top), a call
	 * with Fruit's code looks up Fruit and recurses for Food, which appends "Food"; back in the
	 * Fruit call, " / " and then "Fruit" are appended, giving "Food / Fruit". A code with no
	 * record appends the unknown_parent string and stops the recursion.
	 */
	private void appendParentName(StringBuilder strParent, String table, String parentCode) {

		try(Cursor parentCursor = SQLiteHelper.getCursorRecordByField(table,
				"code", parentCode)) {
			String name;

			if (parentCursor.moveToNext()) {
				int nameIndex = parentCursor.getColumnIndexOrThrow("name");

				name = parentCursor.getString(nameIndex);
				parentCode = parentCursor.getString(parentCursor.getColumnIndexOrThrow("parent"));
				if (!ReferenceModel.topParentCode.equals(parentCode)) {
					appendParentName(strParent, table, parentCode);
					strParent.append(" / ");
				}
			} else {
				name = getContext().getResources().getString(R.string.unknown_parent);
			}

			strParent.append(name);
		}
	}
	
	@Override
	public void show() {
		// The no-argument show has no data, so it logs and passes nulls; formatCursorData then
		// returns early.
		logger.error("Called simple show method from ReferenceDetailDialog. Nothing to show");
		show(null, null);
	}
	
	public void show(Cursor cursor, List<ColumnSettings> colInfo){
		formatCursorData(cursor, colInfo);
		// The view was already inflated and its OK button wired, so this path only shows the
		// dialog and replaces the text.
		if(contentView != null){
			super.show();
			((TextView) contentView.findViewById(R.id.tv_reference_detail_info)).setText(strFormatData);
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		contentView = inflater.inflate(R.layout.reference_card_dialog, null);
		setContentView(contentView);
		setTitle(getContext().getResources().getText(R.string.details));
		super.show();
		((TextView) contentView.findViewById(R.id.tv_reference_detail_info)).setText(strFormatData);
		// The OK button only dismisses. It is wired once, because only the first show reaches this
		// line.
		contentView.findViewById(R.id.btn_ok).setOnClickListener(v -> this.dismiss());
	}
	
	/**
	 * Linear, case-sensitive exact match against every entry.
	 */
	private boolean isBadField(String columnName){
		for (String str : badFields) {
			if(str.equals(columnName))
				return true;
		}
		
		return false;
	}
}
