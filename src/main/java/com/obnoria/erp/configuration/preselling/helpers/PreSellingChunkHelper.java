/*
 * Adds print-only data to a DocumentChunk before it is printed. Company details from the
 * PRINT_ENTRIES_SETTINGS settings go under the new "we" tag. The document's customer code and each
 * table row's product code are expanded into full reference records through
 * ChunkHelper.getReferenceTags.
 */
package com.obnoria.erp.configuration.preselling.helpers;

import com.obnoria.erp.configuration.preselling.settings.PrintEntriesSettings;
import com.obnoria.erp.helpers.ChunkHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.print.DocumentChunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper that puts extra information to the document to print
 */
public class PreSellingChunkHelper
{
	/**
	 * Expects the chunk to already carry a "doc" map holding "customer_code". Each null settings
	 * value becomes "", so templates always find all five "we" keys. The customer reference is
	 * stored under "customer" beside the code rather than replacing it. A missing or empty "table"
	 * list is skipped.
	 */
	public static void fillChunkWithSettings(DocumentChunk documentChunk)
	{
		PrintEntriesSettings printEntriesSettings = (PrintEntriesSettings) LiteErp.getSettings("PRINT_ENTRIES_SETTINGS");
		Map<String, Object> userSubtags = new HashMap<String, Object>(4);

		userSubtags.put("company", printEntriesSettings.getCompany() != null ? printEntriesSettings.getCompany() : "");
		userSubtags.put("address", printEntriesSettings.getAddress() != null ? printEntriesSettings.getAddress() : "");
		userSubtags.put("registration", printEntriesSettings.getRegistrationNumber() != null ? printEntriesSettings.getRegistrationNumber() : "");
		userSubtags.put("billing", printEntriesSettings.getBillingInformation() != null ? printEntriesSettings.getBillingInformation() : "");
		userSubtags.put("comment", printEntriesSettings.getComment() != null ? printEntriesSettings.getComment() : "");
		documentChunk.setTag("we", userSubtags);

		Map<String, Object> docSubtags = (Map<String, Object>) documentChunk.getTags().get("doc");
		docSubtags.put("customer", ChunkHelper.getReferenceTags("ref_customers", (String) docSubtags.get("customer_code")));

		List<Map<String, Object>> tableSubTags = (List<Map<String, Object>>) documentChunk.getTags().get("table");
		if (tableSubTags != null && tableSubTags.size() > 0)
		{
			for(Map<String,Object> tag : tableSubTags)
			{
				tag.put("product", ChunkHelper.getReferenceTags("ref_products", (String) tag.get("code")));
			}
		}

	}
}
