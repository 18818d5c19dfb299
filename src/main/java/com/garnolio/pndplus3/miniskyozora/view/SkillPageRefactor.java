/*
 * Handles skill pages with the base pass unchanged. The hook adds nothing and the body is the same
 * cell the base selects; only the page enum differs.
 */
package com.garnolio.pndplus3.miniskyozora.view;

import android.content.Context;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SkillPageRefactor extends PageRefactor {

	public SkillPageRefactor(String url, Context context, MiniSkyozoraView webView) {
		super(url, context, webView);
	}
	
	@Override
	public String getPageEnum(){
		return "skill";
	}
	
	@Override
	protected void onIndividualRefactoring(Element div) {
		super.onIndividualRefactoring(div);
	}

	@Override
	protected Element onFindBody(Document doc) {
		return doc.select("table[width=1100] td[valign=top]").get(0);
	}

}
