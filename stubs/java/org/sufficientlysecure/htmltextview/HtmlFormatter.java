// Stand-in for html-textview (org.sufficientlysecure.htmltextview): not served by any registry.
// Only the members this app calls. Renders with android.text.Html.
package org.sufficientlysecure.htmltextview;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class HtmlFormatter {
    private HtmlFormatter() {
    }

    /** The HTML as styled text, images from the builder's getter, trailing whitespace removed. */
    public static Spanned formatHtml(HtmlFormatterBuilder builder) {
        String html = builder.html == null ? "" : builder.html;
        SpannableStringBuilder text = new SpannableStringBuilder(
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, builder.imageGetter, null));
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.delete(end, text.length());
        return text;
    }
}
