/*
 * Flips the sent flag of one stored document and refreshes the journal list that shows it.
 */
package com.obnoria.erp.configuration.preselling.helpers;

import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.activities.JournalActivity;
import com.obnoria.erp.configuration.preselling.models.Sendable;
import com.obnoria.erp.models.DocumentModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalHelper
{
	private static final Logger logger = LoggerFactory.getLogger(JournalHelper.class);

	/**
	 * The steps must run in this order: open loads the record so invertSendStatus has a table to
	 * change, and save persists the flip. A model that does not implement Sendable is only logged,
	 * and the list is not refreshed.
	 */
	public static void invertSendStatus(JournalActivity activity, DocumentModel documentModel, long id) throws DocumentException
	{
		if (!(documentModel instanceof Sendable))
		{
			logger.warn("Trying to invert non-sendable document");
			return;
		}

		documentModel.open(id);
		((Sendable) documentModel).invertSendStatus();
		documentModel.save();

		activity.updateListView(null);
	}
}
