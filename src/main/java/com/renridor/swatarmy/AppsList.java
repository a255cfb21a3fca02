/*
 * Shows a web page, taken from the "url" intent extra, in a WebView with JavaScript enabled, and
 * mirrors the page's title and load progress in the window. Links on the same host as that start
 * URL load in place. Any other link goes through openURL to whatever app handles it. Page scripts
 * reach an object named "android" that can open store searches or details, open URLs, check
 * whether a package is installed and report the SDK level. The store helpers use a market: URI
 * when the store package is installed and a web URL otherwise.
 */
package com.renridor.swatarmy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppsList extends Activity
{
	private WebView mFeaturedAppsWebView;
	private String mFeaturedAppsURL;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so these two calls cannot swap
		// order.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.featured);

		mFeaturedAppsURL = getIntent().getStringExtra("url");
		// Without a url extra there is nothing to load, so the activity asks to be closed.
		if (mFeaturedAppsURL == null)
		{
			finish();
		}

		mFeaturedAppsWebView = (WebView)findViewById(R.id.featured_apps_webview);
		mFeaturedAppsWebView.getSettings().setJavaScriptEnabled(true);
		mFeaturedAppsWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mFeaturedAppsWebView.setWebViewClient(new WebViewClient()
			{
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// only the featured page's own host loads here, where its scripts reach the bridge
					if (Uri.parse(mFeaturedAppsURL).getHost().equals(Uri.parse(url).getHost()))
					{
						view.loadUrl(url);
					}
					else
					{
						openURL(AppsList.this, url);
					}
		        	// Returning true in both branches tells the WebView the URL was handled, so it
		        	// does not load it a second time itself.
		        	return true;
				}
				public void onPageFinished(WebView view , String url)
				{
					super.onPageFinished(view, url);
				}
			});
		mFeaturedAppsWebView.setWebChromeClient(new WebChromeClient()
			{
				public void onReceivedTitle(WebView view, String title)
				{
					AppsList.this.setTitle(title);
				}
				public void onProgressChanged(WebView view, int progress)
				{
					// WebView reports progress as 0 to 100 while the window progress bar runs 0 to
					// 10000, so 45 percent becomes 4500.
					AppsList.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
					super.onProgressChanged(view, progress);
				}
			});
		// methods exposed to the page's JavaScript as "android"
		class JsCallMe
		{
			public void gotoMarketBySearch(String pname)
			{
				searchGoogleMarket("pname:" + pname);
			}
			public void gotoMarket(String id)
			{
				openGoogleMarketById(AppsList.this, id);
			}
			public void gotoMarketByPub(String pub)
			{
				// %22 is an encoded double quote, so the publisher name is searched as one quoted
				// phrase.
				searchGoogleMarket("pub:%22" + pub + "%22");
			}
			public void getURL(String url)
			{
				openURL(AppsList.this, url);
			}
			public boolean isAppInstalled(String pkgName)
			{
				return checkAppInstalled(AppsList.this, pkgName);
			}
			public int getSystemVersionCode()
			{
				return Integer.parseInt(Build.VERSION.SDK);
			}
		}
		mFeaturedAppsWebView.addJavascriptInterface(new JsCallMe(), "android");
		mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
	}

	/**
	 * Any failure to start the activity, such as no app handling the URI, is caught and only
	 * printed.
	 */
	static void openURL(Context context, String url)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void searchGoogleMarket(String param)
	{
		if (isGoogleMarketInstalled(this))
		{
			openURL(this, "market://search?q=" + param);
		}
		else
		{
			openURL(this, "http://market.android.com/search?q=" + param);
		}
	}

	static void openGoogleMarketById(Context context, String id)
	{
		if (isGoogleMarketInstalled(context))
		{
			openURL(context, "market://details?id=" + id);
		}
		else
		{
			openURL(context, "http://market.android.com/details?id=" + id);
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which leaves ret false.
	 */
	static boolean checkAppInstalled(Context context, String pkgName)
	{
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		try
		{
	        pm.getPackageInfo(pkgName, 0);
	        ret = true;
	    }
		catch (PackageManager.NameNotFoundException e)
	    {
	    }
	    return ret;
	}

	private static boolean isGoogleMarketInstalled(Context context)
	{
	    return checkAppInstalled(context, "com.android.vending");
	}
}
