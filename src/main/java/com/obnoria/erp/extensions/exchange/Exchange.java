/*
 * Holds one named exchange: a display text plus incoming XmlGet entries and outgoing Post entries,
 * which the add methods fill in order. The getters return the lists held here, so changes a caller
 * makes to them affect this object. resultGets has no initial value and stays null until
 * setResultGets is called.
 */
package com.obnoria.erp.extensions.exchange;

import com.obnoria.erp.extensions.exchange.data.Post;

import java.util.ArrayList;
import java.util.List;

public class Exchange 
{
	private List<ResultGet> resultGets;
	final private List<XmlGet> xmlGets;
	final private List<Post> posts;
	final private String name;
	final private String presentation;
	
	public Exchange(String name, String presentation)
	{
		this.name = name;
		this.presentation = presentation;
		this.xmlGets = new ArrayList<XmlGet>();
		this.posts = new ArrayList<Post>();
	}
	
	public void addXmlGet(XmlGet get)
	{
		this.xmlGets.add(get);
	}
	
	public void addPost(Post post)
	{
		this.posts.add(post);
	}
	
	public List<Post> getPosts() 
	{
		return this.posts;
	}

	/**
	 * @return the xml gets
	 */
	public List<XmlGet> getXmlGets() 
	{
		return this.xmlGets;
	}

	/**
	 * @return the resultGets
	 */
	public List<ResultGet> getResultGets() 
	{
		return this.resultGets;
	}

	/**
	 * @param resultGets the resultGets to set
	 */
	public void setResultGets(List<ResultGet> resultGets) 
	{
		this.resultGets = resultGets;
	}

	/**
	 * @return the name
	 */
	public String getName() 
	{
		return this.name;
	}
	
	public String getPresentation()
	{
		return this.presentation;
	}
}
