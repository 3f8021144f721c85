// Stand-in for html-textview (org.sufficientlysecure.htmltextview): not served by any registry.
// Only the members this app calls.
package org.sufficientlysecure.htmltextview;

import android.text.Html;

/** The input of HtmlFormatter.formatHtml: the HTML and the getter for its images. */
public class HtmlFormatterBuilder {
    String html;
    Html.ImageGetter imageGetter;

    public HtmlFormatterBuilder setHtml(String html) {
        this.html = html;
        return this;
    }

    public HtmlFormatterBuilder setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
        return this;
    }
}
