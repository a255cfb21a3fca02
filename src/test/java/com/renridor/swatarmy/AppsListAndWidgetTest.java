/*
 * Tests the featured-apps screen and the home-screen widget under Robolectric. Each AppsList is
 * built with a "url" extra, its WebView's shadow records the loads, and the object the page sees
 * as "android" is called by reflection. Every call that opens something is checked through the
 * data of the next started activity. The widget test creates two widgets and clicks each one's
 * button.
 */
package com.renridor.swatarmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class AppsListAndWidgetTest
{
	private static final String PAGE = "http://api.scores.example/featured.php";

	private static AppsList open(String url)
	{
		// setup() runs create, start and resume, so the first page load has been issued before the
		// test looks.
		return Robolectric.buildActivity(AppsList.class, new Intent().putExtra("url", url)).setup().get();
	}

	/** Calls the page's JavaScript object "android" as the page does. */
	private static Object js(AppsList activity, String method, Object... args) throws Exception
	{
		// Matches methods by name only and calls the first public one found, so same-named
		// overloads are not told apart; setAccessible allows calls on a non-public interface
		// class.
		Object android = shadowOf((WebView)activity.findViewById(R.id.featured_apps_webview)).getJavascriptInterface("android");
		for (Method m : android.getClass().getMethods())
		{
			if (m.getName().equals(method))
			{
				m.setAccessible(true);
				return m.invoke(android, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private static String nextUrl(AppsList activity)
	{
		// Takes the next started intent; if nothing was started, getDataString fails with a
		// NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	@Test
	public void featuredPageLoadsAndItsBridgeWorks() throws Exception
	{
		AppsList activity = open(PAGE);
		WebView web = (WebView)activity.findViewById(R.id.featured_apps_webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The chrome client's title callback becomes the activity title.
		shadow.getWebChromeClient().onReceivedTitle(web, "Featured");
		assertEquals("Featured", activity.getTitle().toString());
		js(activity, "gotoMarketBySearch", "com.example");
		// A package search and a publisher search become market search URLs, with the publisher
		// name wrapped in encoded quotes.
		assertEquals("http://market.android.com/search?q=pname:com.example", nextUrl(activity));
		js(activity, "gotoMarketByPub", "Maker");
		assertEquals("http://market.android.com/search?q=pub:%22Maker%22", nextUrl(activity));
		js(activity, "getURL", "http://example.com/a");
		assertEquals("http://example.com/a", nextUrl(activity));
		assertEquals(true, js(activity, "isAppInstalled", activity.getPackageName()));
		assertEquals(false, js(activity, "isAppInstalled", "no.such.app"));
		assertEquals(35, js(activity, "getSystemVersionCode"));
		// A link on the featured host loads inside the same WebView.
		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://api.scores.example/more.php");
		assertEquals("http://api.scores.example/more.php", shadow.getLastLoadedUrl());
		// a link off the featured host opens outside the view and its bridge
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/b"));
		assertEquals("http://api.scores.example/more.php", shadow.getLastLoadedUrl());
		assertEquals("http://example.com/b", nextUrl(activity));
	}

	@Test
	public void marketPageOpensInMarketAppOnlyWhenInstalled() throws Exception
	{
		AppsList activity = open(PAGE);
		js(activity, "gotoMarket", "com.example");
		// With no market app installed, gotoMarket falls back to a web URL; once the market app's
		// package is installed, it uses the market: scheme.
		assertEquals("http://market.android.com/details?id=com.example", nextUrl(activity));
		PackageInfo market = new PackageInfo();
		market.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(market);
		js(activity, "gotoMarket", "com.example");
		assertEquals("market://details?id=com.example", nextUrl(activity));
	}

	@Test
	public void featuredPageWithoutUrlCloses()
	{
		// With no url extra, the activity finishes itself during setup.
		assertTrue(open(null).isFinishing());
	}

	@Test
	public void widgetButtonOpensGame()
	{
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Two widgets, so each instance's button is checked to launch MainActivity with
		// ACTION_MAIN and the LAUNCHER category.
		int[] ids = widgets.createWidgets(Widget.class, R.layout.widget, 2);
		assertEquals(2, ids.length);
		for (int id : ids)
		{
			widgets.getViewFor(id).findViewById(R.id.widgetBtn).performClick();
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(Intent.ACTION_MAIN, started.getAction());
			assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		}
	}
}
