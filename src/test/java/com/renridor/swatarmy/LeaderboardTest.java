/*
 * Tests the ranking and nickname screens against a score server. A new server is created before
 * each test on the port named by the http.proxyPort system property, and Host.start launches the
 * game. Other players are made by calling the score API directly. The game's own player goes
 * through engine action 30, and the Ranking activity is built from the intent that call starts.
 * The tests idle the main looper until network results reach the views, and close the game and
 * then the server after each test.
 */
package com.renridor.swatarmy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.renridor.common.GamePlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import scores.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest
{
	private ActivityController<MainActivity> game;
	private ScoreServer server;

	@Before
	public void start() throws Exception
	{
		server = new ScoreServer(Integer.getInteger("http.proxyPort"), 2);
		game = Host.start();
	}

	@After
	public void close() throws Exception
	{
		Host.close(game);
		server.close();
	}

	/** Another player's call to the score API, reaching the stand-in as the app's do. */
	private static void otherPlayer(String query) throws Exception
	{
		// gi=1 matches MainActivity's game id; reading the whole body makes the call finish before
		// the test goes on.
		try (InputStream in = new URL("http://api.scores.example/user-api.php?" + query + "&gi=1&e=0").openStream())
		{
			in.readAllBytes();
		}
	}

	private Ranking openRanking(String score) throws Exception
	{
		// Action 30 makes MainActivity start Ranking with this score; that intent is then built
		// into a real activity.
		GamePlayer.NativeGetStr(30, score);
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		Ranking ranking = Robolectric.buildActivity(Ranking.class, intent).setup().get();
		TextView title = (TextView)ranking.findViewById(R.id.TextViewTitle);
		// The title filling in marks the moment the ranking data can be read.
		Host.waitUntil(() -> title.getText().length() > 0);
		return ranking;
	}

	/**
	 * Joins each cell's trimmed text, each followed by |, so the header row reads
	 * Rank|Nick|Score|Date|.
	 */
	private static String row(TableLayout table, int index)
	{
		TableRow row = (TableRow)table.getChildAt(index);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++)
		{
			text.append(((TextView)row.getChildAt(i)).getText().toString().trim()).append('|');
		}
		return text.toString();
	}

	@Test
	public void leaderboardShowsRanksOwnRowBestRecordAndReloads() throws Exception
	{
		otherPlayer("a=getScore&i=other&s=500");
		otherPlayer("a=setNick&i=other&n=Ann");
		Ranking ranking = openRanking("900");
		TableLayout table = (TableLayout)ranking.findViewById(R.id.TableLayoutRankList);
		assertEquals("Rank|Nick|Score|Date|", row(table, 0));
		// This player shows as player2 and ranks first with 900, ahead of Ann's 500; the own row's
		// nick is drawn in 0xFFCC0000 and other rows in black.
		assertTrue(row(table, 1), row(table, 1).startsWith("1|player2|900|"));
		assertTrue(row(table, 2), row(table, 2).startsWith("2|Ann|500|"));
		assertEquals(0xFFCC0000, ((TextView)((TableRow)table.getChildAt(1)).getChildAt(1)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView)((TableRow)table.getChildAt(2)).getChildAt(1)).getCurrentTextColor());
		assertEquals("     player2,your best record is 900.0", ((TextView)ranking.findViewById(R.id.bestRecord)).getText().toString());
		assertNull(ShadowToast.getLatestToast());

		// Once Ann's 1000 is on the server, Button02 reloads the list and she moves to first
		// place.
		otherPlayer("a=getScore&i=other&s=1000");
		ranking.findViewById(R.id.Button02).performClick();
		Host.waitUntil(() -> row(table, 1).startsWith("1|Ann|1000|"));

		// Button01 opens EditProfile carrying the current nick and the game id.
		ranking.findViewById(R.id.Button01).performClick();
		Intent putNick = shadowOf(ranking).getNextStartedActivity();
		assertEquals(EditProfile.class.getName(), putNick.getComponent().getClassName());
		assertEquals("player2", putNick.getStringExtra("nick"));
		assertEquals("1", putNick.getStringExtra("mGameID"));
	}

	@Test
	public void toastWhenNotOnLeaderboard() throws Exception
	{
		otherPlayer("a=getScore&i=first&s=500");
		otherPlayer("a=getScore&i=second&s=400");
		openRanking("100");
		// With 500 and 400 on the board and 100 below both, the toast names 400, the lowest listed
		// score, as the score to beat.
		assertEquals("you need at least 400.0 to show your socre on the leaderboard!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Starts EditProfile with an old nick, types the new one, presses OK and waits until a result
	 * string appears.
	 */
	private static TextView submitNick(String nick) throws Exception
	{
		Intent intent = new Intent().putExtra("nick", "old").putExtra("mGameID", "1");
		EditProfile profile = Robolectric.buildActivity(EditProfile.class, intent).setup().get();
		TextView result = (TextView)profile.findViewById(R.id.resultString);
		((TextView)profile.findViewById(R.id.EditTextNick)).setText(nick);
		profile.findViewById(R.id.ButtonOk).performClick();
		Host.waitUntil(() -> result.getText().length() > 0);
		return result;
	}

	@Test
	public void nickIsTakenWhenFreeAndRefusedWhenHeld() throws Exception
	{
		// A nick mixing Arabic and Chinese script with a comma and punctuation is accepted, then
		// shown back in the best-record line.
		assertEquals("Congratulations, update successful!", submitNick("علي 中文, ok!").getText().toString());
		assertEquals("     علي 中文, ok!,your best record is 50.0",
				((TextView)openRanking("50").findViewById(R.id.bestRecord)).getText().toString());
		otherPlayer("a=setNick&i=other&n=Bob");
		// A nick already held by another player is refused, and the message is drawn in red.
		TextView refused = submitNick("Bob");
		assertEquals("Bob is not available! try another one!", refused.getText().toString());
		assertEquals(Color.RED, refused.getCurrentTextColor());
	}

	@Test
	public void escapeThenUnescapeGivesNickBack()
	{
		// Checks that escape and unescape undo each other across several scripts, spaces and
		// punctuation.
		String nick = "Ann B. (x)! علي עב ไทย 中文";
		assertEquals(nick, EditProfile.unescape(EditProfile.escape(nick)));
	}
}
