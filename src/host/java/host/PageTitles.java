/*
 * Answers a WebView's title from the title element of the HTML last given to loadDataWithBaseURL.
 * It falls back to the inherited answer when there is no such page or title.
 */
package host;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/**
 * Robolectric host, not part of the app: Robolectric's WebView shadow answers getTitle() with the history URL
 * given to loadDataWithBaseURL. A WebView on a device answers with the page's own title, as here.
 */
@Implements(WebView.class)
public class PageTitles extends ShadowWebView {
	/**
	 * Lazy and dot-all, so the first title is taken even across line breaks; "<TITLE>\n Pets
	 * \n</title>" gives "Pets" after the trim.
	 */
	private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	@Implementation
	@Override
	protected String getTitle() {
		LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
		Matcher m = TITLE.matcher(page != null && page.data != null ? page.data : "");
		// Pages loaded by URL rather than by data, and data with no title, keep the inherited
		// answer.
		return m.find() ? m.group(1).trim() : super.getTitle();
	}
}
