package com.startapp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad network's banner: the ad network is not part of this project and is not
 * reached. This plain view shows a placeholder strip naming the developer and app ids it was
 * made with; it loads and shows no ads.
 */
public class AdBanner extends TextView
{
	public AdBanner(Context context, String devId, String appId)
	{
		super(context);
		setText("Ad " + devId + "/" + appId);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFD54F);
		setPadding(8, 8, 8, 8);
	}
}
