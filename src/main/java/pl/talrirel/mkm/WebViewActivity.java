package pl.talrirel.mkm;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a page shipped in the assets ("HTML": its name) or a web address ("URL"), with the title
 * "NAME".
 */
public class WebViewActivity extends MKMActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("NAME"));

        String page = getIntent().getStringExtra("HTML");
        webView.loadUrl(page != null ? "file:///android_asset/" + page + ".html" : getIntent().getStringExtra("URL"));
    }
}
