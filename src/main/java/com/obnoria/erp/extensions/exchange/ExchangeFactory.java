/*
 * Turns ExchangeSettings into exchange objects, choosing by settings.type: 0 selects the TCP/IP
 * point-to-point client and 1 the Dropbox client. createClient builds the transport,
 * createResultPost builds the result holder for a Post, and getDestinationString gives a label for
 * the target.
 */
package com.obnoria.erp.extensions.exchange;

import com.obnoria.erp.extensions.exchange.data.Post;
import com.obnoria.erp.extensions.exchange.data.PostDocument;
import com.obnoria.erp.extensions.exchange.data.PostFile;
import com.obnoria.erp.extensions.exchange.data.ResultPost;
import com.obnoria.erp.extensions.exchange.data.ResultPostFile;
import com.obnoria.erp.extensions.exchange.data.ResultPtpPostDocument;
import com.obnoria.erp.extensions.exchange.data.ResultXmlPostDocument;
import com.obnoria.erp.extensions.exchange.protocol.DropboxClient;
import com.obnoria.erp.extensions.exchange.protocol.ExchangeClient;
import com.obnoria.erp.extensions.exchange.protocol.PtpProtocol;
import com.obnoria.erp.settings.exchange.ExchangeSettings;

public class ExchangeFactory {
	private ExchangeFactory(){
	}
	
	public static ExchangeClient createClient(ExchangeSettings settings) {
		// Only the settings block that matches the type is read; any type other than 0 or 1
		// throws.
		if (settings.type == 0) {
			ExchangeSettings.TcpIp tcpIp = settings.tcpIp;
			return new PtpProtocol(tcpIp.host, tcpIp.port, tcpIp.timeout, tcpIp.chunkSize);
		} else if (settings.type == 1) {
			ExchangeSettings.Dropbox dropox = settings.dropbox;
			return new DropboxClient(dropox.accessToken, dropox.tokenExpiresAt, dropox.refreshToken, dropox.serverPath);
		} else
			throw new UnsupportedOperationException();		
	}
	
	public static ResultPost createResultPost(ExchangeSettings settings, Post post) {
		if (post instanceof PostDocument) {
			// Documents get the point-to-point result only for type 0; every other type, Dropbox
			// included, gets the XML result.
			if (settings.type == 0)
				return new ResultPtpPostDocument(post);
			else
				return new ResultXmlPostDocument(post);
		} else if (post instanceof PostFile) {
			return new ResultPostFile(post);
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public static String getDestinationString(ExchangeSettings settings) {
		// Every type other than 0 is labelled Dropbox, including types that createClient rejects.
		if (settings.type == 0) {
			return settings.tcpIp.host;
		} else {
			return "Dropbox";
		}
	}
}
