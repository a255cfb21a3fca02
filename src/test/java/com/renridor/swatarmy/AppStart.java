package com.renridor.swatarmy;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, as the launcher and a device do, prints what
 * the screen holds and closes it. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Host.start returns only after the engine log shows OpenGame1.
		ActivityController<MainActivity> controller = Host.start();
		System.out.println("MainActivity is up, the engine stand-in opened the game data. The screen holds:");
		print(controller.get().getWindow().getDecorView(), "  ");
		Host.close(controller);
	}

	private static void print(View view, String indent)
	{
		String id = "-";
		if (view.getId() != View.NO_ID)
		{
			try
			{
				// Ids that are neither app nor framework resources throw here and are printed in
				// hex instead.
				id = view.getResources().getResourceEntryName(view.getId());
			}
			catch (Resources.NotFoundException e)
			{
				id = Integer.toHexString(view.getId());
			}
		}
		// Anything neither VISIBLE nor GONE is INVISIBLE.
		String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
		String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getName() + " id=" + id + " " + visibility + text);
		// Depth first, with two more spaces of indent per level.
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
			{
				print(((ViewGroup)view).getChildAt(i), indent + "  ");
			}
		}
	}
}
