/*
 * Invoice document model that can flip its sent flag, bulk-delete sent invoices and block deleting
 * unsent ones when settings demand it. Sent is send_status 1 throughout.
 */
package com.obnoria.erp.configuration.preselling.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.settings.PaymentDocumentSettings;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.metadata.Document;

public class InvoiceDocumentModel extends DocumentWithCustomerModel implements Sendable
{

	public InvoiceDocumentModel()
	{
		super((Document) LiteErp.getMetadataManager().getDocuments().get("invoice"));
	}

	public InvoiceDocumentModel(Document documentMetadata)
	{
		super(documentMetadata);
	}

	/**
	 * checkTable runs before the cast and read of the loaded table. Status 0 becomes 1, and any
	 * other value, such as 1 or 2, becomes 0.
	 */
	@Override
	public void invertSendStatus() throws DocumentException
	{
		checkTable();
		InvoiceTable table = (InvoiceTable) getTable();
		int sendStatus = table.getSendStatus();
		if (sendStatus == 0)
		{
			table.setSendStatus(1);
		}
		else
		{
			table.setSendStatus(0);
		}
	}

	/**
	 * Removes every invoice row whose send_status is 1 in one transaction. Unsent rows are kept.
	 */
	public static void deleteSentDocuments()
	{
		LiteErpOrmHelper helper = LiteErp.getEnvironment().getOrmHelper();
		SQLiteDatabase database = helper.getWritableDatabase();
		database.beginTransaction();
		database.delete(LiteErpOrmHelper.getTableName(InvoiceTable.class),
				String.format("%s =  ?", "send_status"),
				new String[]{"1"});
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * Shows an alert and returns false only when forbidDeleteNotSend is on and the invoice's
	 * status is not 1. Otherwise it returns true and shows nothing. The invoice id must match a
	 * stored record.
	 */
	public static boolean isDeletionAllowedAlert(Context context, long invoiceId)
	{
		PaymentDocumentSettings settings = (PaymentDocumentSettings) LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS");
		InvoiceTable invoice = SQLiteHelper.getRecordById(InvoiceTable.class, invoiceId);

		if (settings.isForbidDeleteNotSend() && invoice.getSendStatus() != 1)
		{
			AlertHelper.simpleAlert(context, R.string.cant_delete_invoice, null).show();
			return false;
		}
		return true;
	}
}
