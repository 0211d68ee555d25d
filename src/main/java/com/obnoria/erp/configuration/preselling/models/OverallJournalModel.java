/*
 * Journal model built from the given metadata, passing "sum" as the only entry of its column list.
 */
package com.obnoria.erp.configuration.preselling.models;

import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.models.JournalModel;

import java.util.Collections;

public class OverallJournalModel extends JournalModel
{
	public OverallJournalModel(Journal journalMetadata)
	{
		super(journalMetadata, Collections.singletonList("sum"));
	}
}
