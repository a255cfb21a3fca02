package com.renridor.swatarmy;

import android.app.Activity;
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
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.featured);

		mFeaturedAppsURL = getIntent().getStringExtra("url");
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
		        	view.loadUrl(url);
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
				openGoogleMarketById(id);
			}
			public void gotoMarketByPub(String pub)
			{
				searchGoogleMarket("pub:%22" + pub + "%22");
			}
			public void getURL(String url)
			{
				openURL(url);
			}
			public boolean isAppInstalled(String pkgName)
			{
				return checkAppInstalled(pkgName);
			}
			public int getSystemVersionCode()
			{
				return Integer.parseInt(Build.VERSION.SDK);
			}
		}
		mFeaturedAppsWebView.addJavascriptInterface(new JsCallMe(), "android");
		mFeaturedAppsWebView.loadUrl(mFeaturedAppsURL);
	}

	private void openURL(String url)
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void searchGoogleMarket(String param)
	{
		if (isGoogleMarketInstalled())
		{
			openURL("market://search?q=" + param);
		}
		else
		{
			openURL("http://market.android.com/search?q=" + param);
		}
	}

	private void openGoogleMarketById(String id)
	{
		if (isGoogleMarketInstalled())
		{
			openURL("market://details?id=" + id);
		}
		else
		{
			openURL("http://market.android.com/details?id=" + id);
		}
	}

	private boolean checkAppInstalled(String pkgName)
	{
		boolean ret = false;
		PackageManager pm = getPackageManager();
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

	private boolean isGoogleMarketInstalled()
	{
	    return checkAppInstalled("com.android.vending");
	}
}
