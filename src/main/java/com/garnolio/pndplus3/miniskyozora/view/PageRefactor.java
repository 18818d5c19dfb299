package com.garnolio.pndplus3.miniskyozora.view;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.garnolio.pndplus3.R;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;

public class PageRefactor{
	protected static final String TAG = "PageRefactor";
	String url = null;
	Context mContext = null;
	MiniSkyozoraView webView = null;
	
	@InjectResource(R.array.skyozora_img_src) String[] skyozora_img_src;
	@InjectResource(R.array.skyozora_img_text) String[] skyozora_img_text;
	@InjectResource(R.array.skyozora_find_and_replace) String[] skyozora_find_and_replace;
	/**
	 * Prefix order matters: the "stage/content/" and "stage/info/" checks must come before the
	 * bare "stage/" check, or those URLs would fall into it. Only the bare "stage/" case looks at
	 * doc, and it picks the info page when a div#StageInfo exists. Any other URL returns null.
	 */
	public static PageRefactor newInstance(String url, Document doc, Context context, MiniSkyozoraView webview){
		return url.startsWith("http://pad.skyozora.com/stage/content/")?
				new StageListPageRefactor(url, context, webview)
				:url.startsWith("http://pad.skyozora.com/stage/info/")?
				new StageInfoPageRefactor(url, context, webview)
				:url.startsWith("http://pad.skyozora.com/stage/")?
				(doc.select("div#StageInfo").size() >0)?
						new StageInfoPageRefactor(url, context, webview)
						:new StageListPageRefactor(url, context, webview)
				:url.startsWith("http://pad.skyozora.com/news/")?
						new NewsPageRefactor(url, context, webview)
				:url.startsWith("http://pad.skyozora.com/pets/")?
						new PetDetailPageRefactor(url, context, webview)
				:url.startsWith("http://pad.skyozora.com/skill/")?
						new SkillPageRefactor(url, context, webview)
				:null
				;
	}
	
	public PageRefactor(String url, Context context, MiniSkyozoraView webview) {
		this.url = url;
		// load resources
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);
		
		mContext = context;
		webView = webview;
	}
	public String getPageEnum(){
		return Uri.parse(this.url)
			.getLastPathSegment();
	}

	/**
	 * The subclass hook runs first, so it sees the body before share buttons are stripped and src
	 * is rewritten. The title falls back from the first h2 to the last b, then the first td >
	 * span, then "".
	 */
	public Pair<String, String> doRefactoring(Document doc) throws IOException {
		String title = null;
		
		Element div = onFindBody(doc);
		onIndividualRefactoring(div);

		// remove fb share button
		try{div.select("div.fb-share-button").remove();}
		catch(Exception e){
			e.printStackTrace();
		}
		try{div.select("a.twitter-share-button").remove();}
		catch(Exception e){
			e.printStackTrace();
		}
		
		// use attr("data-original") as the image source
		Elements imgs = div.select("img[data-original]");
		for(Element img:imgs)
			img.attr("src", img.attr("data-original"));
		
		// set width of table to 100%
		Elements tbs = div.select("table[width]");
		for(Element table:tbs)
			table.attr("width", "100%");
		
		// find title from the first <h2> tag
		for(Element h2:div.select("h2")){
			// strip share buttons and scripts, then read the text from a clone without spans and line breaks
			try{
				Elements dirties = h2.select("div.fb-share-button,a.twitter-share-button, script");
				for(Element ele: dirties)
					ele.remove();
				// Spans and line breaks are removed from a clone only, so the title loses them but
				// the returned html keeps them.
				Element shadowH2 = h2.clone();
				
				for(Element ele:shadowH2.select("span, br"))
					ele.remove();
				title = shadowH2.text().trim();
			}
			catch(Exception e){
				title = h2.text();
			}
			Log.v(TAG, "h2:" + h2.html());
			// Only the first h2 is considered.
			break;
		}
		
		if(title == null){
			Elements bs = div.select("b");
			// Each pass overwrites the title, so the last b wins. The greedy "<a.*>" removes from
			// the first "<a" to the last ">", e.g. "Name<a href=x>y</a>" becomes "Name".
			for(Element b: bs){
				title = b.html()
						.replaceAll("<a.*>", "")
						.replaceAll("<b>", "");
			}
		}
		// last resort, find <td><span>
		if(title == null){
			Elements spans = div.select("td > span");
			if(spans.size() > 0)
				title = spans.get(0).text();
		}
		
		// if no title found, assign empty string
		if(title == null)
			title = "";
		
		// resolve links against the pad.skyozora prefix
		for(Element anchor:div.select("a")){
			Uri anchorUri = Uri.parse("http://pad.skyozora.com/").buildUpon()
					.appendEncodedPath(anchor.attr("href"))
					.build();
			// mark links pointing to the current page
			if(anchorUri.equals(Uri.parse(url))){
				anchor.attr("href", "~self");
			}
		}
		
		String html = div.html();
		// The array holds pairs: a regex at even indexes and its replacement at the next index,
		// applied in order. Its length must be even.
		for(int i = 0 ; i < skyozora_find_and_replace.length; i+=2){
			html = html.replaceAll(skyozora_find_and_replace[i],skyozora_find_and_replace[i+1]);
		}
		
		return Pair.create(title, html);
	}
	protected Element onFindBody(Document doc) {
		// get(0) throws when the selector finds nothing.
		return doc.select("table[width=1100] td[valign=top]").get(0);
	}
	public void evalIndividualRefactoring(Element div){
		onIndividualRefactoring(div);
	}
	protected void onIndividualRefactoring(Element div) {
	}

	protected void doConvertTipsToToast(Element element) {
		for(Element anchor:element.select("a[title]")){
			// get the title content
			String title = anchor.attr("title");
			
			Document doc = Jsoup.parse(title);
			
			for(Element e:doc.select("img")){
				// pet information img shall be replaced with text
				String src = e.attr("src");
				// src is matched by substring. skyozora_img_text is read at the same index, so it
				// must be at least as long.
				for(int i = 0;i < skyozora_img_src.length; ++i){
					if(src.contains(skyozora_img_src[i]))
						e.replaceWith(new TextNode(skyozora_img_text[i], null));
				}
			}
			// The link becomes this page's URL with a "toast" fragment and a title query parameter
			// holding the tooltip as plain text.
			anchor.attr("href", Uri.parse(this.url)
					.buildUpon()
					.fragment("toast")							// specify the behavior of this link
					.appendQueryParameter("title", doc.text())	// also encode the toast content
					.build()
					.toString());
		}
	}
	/**
	 * retrieve thumbnail url if any
	 */
	public String getThumbnailUrl() {
		return null;
	}

	/**
	 * should the current page be bookmarkable?
	 */
	public boolean isBookmarkable() {
		// by default, false
		return false;
	}
	public boolean getCatsheetSupported() {
		// by default create no catsheet
		return false;
	}
	public Object getJavascriptHandler(MiniSkyozoraView webview) {
		// by default no handler
		return null;
	}

	/**
	 * called when the contained team of a page shall change.
	 * @param teamUri 
	 */
	public void setTeam(Uri teamUri) {
		// by default do nothing
	}
	protected boolean onHandleOption(int itemId, Bundle argsData) {
		// by default do nothing.
		return false;
	}
}
