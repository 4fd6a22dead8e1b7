/*
 * Creates pages only through newInstance, whose arguments bundle is kept and restored by the
 * framework when the fragment is recreated. onCreateView reads those arguments, fills the text
 * views and hands the HTML to the web view. The link is used as the base so relative addresses in
 * the HTML resolve against it. The same openLinkInApp flag decides both how link taps are handled
 * and whether the refresh menu is offered.
 */
package com.mivorio.dev137436.app312524;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One page of the RSS content pager: the item's title, its date and its HTML in an ExtendedWebView, with
 * the item's link as base URL. A tapped link opens in the web view when openLinkInApp is set (the refresh
 * menu then reloads it), else in the browser.
 */
public class RSSContentFragment extends Fragment {
    /**
     * These keys tie newInstance to onCreateView, so a key changed in one place must change in
     * both.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_LINK = "link";
    private static final String ARG_HTML = "html";
    private static final String ARG_DATE = "prettyPubDate";
    private static final String ARG_OPEN_LINK_IN_APP = "openLinkInApp";

    private ExtendedWebView webView;

    public static Fragment newInstance(String title, String link, String html, String prettyPubDate, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_LINK, link);
        args.putString(ARG_HTML, html);
        args.putString(ARG_DATE, prettyPubDate);
        args.putBoolean(ARG_OPEN_LINK_IN_APP, openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final boolean openLinkInApp = args.getBoolean(ARG_OPEN_LINK_IN_APP);
        // Only in-app mode joins the options menu, so refresh is offered only when links load
        // inside the page.
        setHasOptionsMenu(openLinkInApp);

        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title_text)).setText(args.getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.date_text)).setText(args.getString(ARG_DATE));
        this.webView = (ExtendedWebView) view.findViewById(R.id.webview);
        // Without this client, a tapped link would not go through the choice below.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (openLinkInApp) {
                    // False lets the web view load the link itself.
                    return false;
                }
                try {
                    UrlOpener.openInBrowser(getActivity(), url);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
                // True stops the web view from loading the address itself.
                return true;
            }
        });
        // The null last argument leaves the history URL unset.
        this.webView.loadDataWithBaseURL(args.getString(ARG_LINK), args.getString(ARG_HTML), "text/html", "utf-8", null);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before onCreateView has run the web view is null, and the item is passed on to super.
        if (item.getItemId() == R.id.refresh && this.webView != null) {
            this.webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
