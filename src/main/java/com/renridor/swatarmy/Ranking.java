/*
 * Fetches a leaderboard from the score server and shows it as a table. onCreate reads the game id,
 * an optional ready-made query and an optional score from the intent, and takes the player and
 * user id from MainActivity's static fields. It then starts GetRankTask behind a progress dialog;
 * the refresh button repeats that, and the other button opens EditProfile with the current nick.
 * The task's background step, loadRanking, sends a GET request and parses the reply into nick,
 * bestScore, userRanked, minScore and a RankPage of RankItems. Its UI-thread step then rebuilds
 * the table, fills the best-record line and shows a toast when the user is not on the board.
 */
package com.renridor.swatarmy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renridor.common.GamePlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

public class Ranking extends Activity
{
	private GamePlayer player;
	private String apiUrl;
	private LinearLayout rankListLayout;	
	private int startPage = 1;	
	private boolean hasLoaded = false;
	private ProgressDialog progressDialog = null;
	private String gameId;
	private int rankOffset = 0;
	private Double bestScore = 0.0d;
	private Double minScore = 0.0d;
	private String nick;
	private String userId;
	boolean userRanked = false;
	private RankPage rankPage = null; 
	private Context context;
	private TextView titleView;
	private TextView bestRecordView;
	private String highScoreUrl;
	private String highScoreText;
	double highScoreValue = 0;

	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// message 8 reveals the rank list layout
				case 8:
					try
					{
						if (rankListLayout != null)
						{
							rankListLayout.setVisibility(View.VISIBLE);
						}
					}
					catch (Exception ex)
					{
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
					     WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.ranking);
   
		context = this;

		Intent mIntent = this.getIntent();
		gameId = mIntent.getStringExtra("mGameID");
  	  	highScoreUrl =  mIntent.getStringExtra("mThisGameHighScoreURL");  	
  	    highScoreText =  mIntent.getStringExtra("mThisGameHighScore");

  	  	try 
  	  	{
  	  		// highScoreValue stays 0 when the extra is missing or not a number; it is only sent
  	  		// when no ready-made query was passed.
  	  		if (highScoreText != null) {
			highScoreValue = Double.parseDouble(highScoreText);
		    }
		}catch (Exception ex) {
			}

		apiUrl = "http://api.scores.example/user-api.php";
		player = MainActivity.mPlayer;
		userId = MainActivity.mUserID;
   	 
		GetRankTask getRankTask = new GetRankTask();		  	  
		// The dialog is shown before the task starts and is dismissed in showResult after the
		// table is built.
		progressDialog = ProgressDialog.show(context, "Please Wait", "Be patient! Retrieving data ...");
		getRankTask.execute(new String[][] {});					
				
 
		// the put nick button opens the profile editor, the refresh
		// button reloads the leaderboard
		Button buttonPutNick = (Button) findViewById(R.id.Button01);
		Button refreshBtn = (Button) findViewById(R.id.Button02);

		titleView = (TextView)findViewById(R.id.TextViewTitle);	
		bestRecordView = (TextView)findViewById(R.id.bestRecord);
		// Left blank until a load has parsed the user's nick.
		bestRecordView.setText("");
	    
		buttonPutNick.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				try
				{
					Intent intent = new Intent();
					intent.setClass(Ranking.this, EditProfile.class);
					// nick is null until a load has parsed it, so a press before that passes no
					// nick.
					intent.putExtra("nick", nick);
					intent.putExtra("mGameID", gameId);
		
					startActivity(intent);
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		});
		
		refreshBtn.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				try
				{
					GetRankTask getRankTask = new GetRankTask();
					// Each refresh points progressDialog at a new dialog, so only the latest one
					// is reached by showResult, onStop and onKeyUp.
					progressDialog = ProgressDialog.show(context, "Please Wait", "Be patient! Retrieving data ...");
					getRankTask.execute(new String[][] {});  
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				} 
			}
		});
	}
 
	
	@Override
	protected void onStop()  
	{  
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}

		super.onStop();
		
   
	}  

	@Override  
	protected void onRestoreInstanceState(Bundle savedInstanceState)  
	{  
		super.onRestoreInstanceState(savedInstanceState);
	}  

	@Override  
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}  

	@Override   
	public boolean onKeyUp(int keyCode, KeyEvent event)   
	{
		// Releasing any key closes the current progress dialog, even while a load is still
		// running; showResult later dismisses it again.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		       
		return super.onKeyUp(keyCode, event);
	}    

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		Log.d("GameRank", "onRestart");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d("GameRank", "onDestroy");

	}

		/**
		 * Needs a parsed nick; otherwise it returns an empty string. For example, nick Bob and
		 * bestScore 1500.0 give "     Bob,your best record is 1500.0".
		 */
		String bestRecordText()
		{
		if (nick != null && bestScore != null)		
			return "     " + nick + ",your best record is " + bestScore;
		else
			return "";
		} 
	
	/**
	 * Runs on the worker thread. The reply is line based: escaped nick, best score, a flag where 1
	 * means the user is on the board, minimum score, and the literal "start". Tab-separated rows
	 * of rank, nick, score and date follow, each unescaped first. A missing line ends parsing
	 * early, and values parsed before it stay set.
	 */
	private void loadRanking()
	{
		if (player != null)
		{
			// Cleared first so a failed or partial reply leaves no earlier page to show and no
			// stale ranked flag.
			rankPage = null;
			userRanked = false;
			try
			{
				// create the url and open connection
				URL url = null;
				// A query passed in the intent is used as is after "?"; otherwise one is built
				// from highScoreValue.
				if (highScoreUrl != null)
				{
					url = new URL( apiUrl + "?" + highScoreUrl);
				}
				else
				{
					url = new URL(buildRankingUrl(highScoreValue));
				}
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("accept", "*/*");
            			

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try
				{

				String line = br.readLine();
				if (line == null)
				{
					return;
				}
				this.nick = EditProfile.unescape(line);
                line = br.readLine();
           		if (line == null) {
           				return;
           	        	}
                this.bestScore = Double.parseDouble(line);
                         
                line = br.readLine();
                if (line == null) {
                        return;
                }
              	int thisPIDValid = Integer.parseInt(line);
                line = br.readLine();
                if (line == null) {
                        return;
                } else {
                        this.minScore = Double.parseDouble(line);
                        }

                line = br.readLine();
                if (line == null || !line.equals("start")) {
                        return;
                }

                line = br.readLine();
                if (line == null) {
                	return;
                	}
                line = EditProfile.unescape(line);
                String[] items = line.split("\t");
                if (items == null || items.length < 4) {
                	return;
                	}
                int ranking = Integer.parseInt(items[0]); 
                // The flag is applied only once a first row has parsed, so a reply that ends
                // before any row leaves userRanked false.
                if(thisPIDValid ==1)
                {
                 	this.userRanked = true;
                }     
                RankPage rPage = new RankPage(ranking);
                // Nick comes from the second field and score and date from the last two. So a
                // first row such as "3\tBob\tx\t1500\tD" gives rank 3, nick Bob, score 1500 and
                // date D.
                rPage.addItem(new RankItem(ranking,items[1],items[items.length-2],items[items.length-1]));             
                	   
                while ((line = br.readLine()) != null) 
                { 
                        line = EditProfile.unescape(line);
                        items = line.split("\t");
                  
                        // Later rows need exactly four fields; others are skipped without notice.
                        if (items != null && items.length == 4) 
                        {
                                ranking = Integer.parseInt(items[0]);                                
                                rPage.addItem(new RankItem(ranking, items[1], items[items.length-2],items[items.length-1]));
                        }
                }
                
                // Assigned only after every row is read, so an exception mid-reply leaves rankPage
                // null and the table as it was.
                this.rankPage = rPage;

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	/**
	 * Rebuilds the table on the UI thread from rankPage: a header row, then one row per item, with
	 * rows matching the user's nick drawn in a highlight color. With no page loaded the table is
	 * left untouched.
	 */
	private void showRanking()
	{
		try 
		{
			if (this.rankPage != null) 
			{
				TableLayout scoreTable = (TableLayout) this.findViewById(R.id.TableLayoutRankList);                      
				// Drops earlier rows so a refresh replaces the table rather than appending to it.
				scoreTable.removeAllViewsInLayout();
				scoreTable.setStretchAllColumns(true);


				TableRow tableRow = new TableRow(this);
				TextView textRank = new TextView(this);
				textRank.setTextSize(15);
				textRank.setTextColor(Color.BLACK);

				textRank.setText("   Rank");              
				tableRow.addView(textRank);
                            
				TextView textNick = new TextView(this);
				textNick.setTextSize(15);
				textNick.setTextColor(Color.BLACK);
				textNick.setText("Nick");
				tableRow.addView(textNick);
                            
				TextView textScore = new TextView(this);                            
				textScore.setTextSize(15);
				textScore.setTextColor(Color.BLACK);
				textScore.setText("Score");
				tableRow.addView(textScore);
                                      
				TextView textDate = new TextView(this);                            
				textDate.setTextSize(15);
				textDate.setTextColor(Color.BLACK);
				textDate.setText("   Date");
				tableRow.addView(textDate);

				scoreTable.addView(tableRow, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.FILL_PARENT));

				for (int i = 0; i < this.rankPage.size(); i++) 
				{
					RankItem item= this.rankPage.getItem(i);                            
					if (item != null)
					{
						int color;             				
						// Matching is by exact nick text, so any other player with the same nick
						// is highlighted too.
						if (item.nick.equals(this.nick))
							color = 0xFFCC0000;
						else
							color = Color.BLACK;                            
                          
						tableRow = new TableRow(this);
                        
						textRank = new TextView(this);
						textRank.setTextSize(15);
						textRank.setTextColor(color);
						textRank.setText("     " + item.rank);
						tableRow.addView(textRank);
                        
						textNick = new TextView(this);
						textNick.setTextSize(15);
						textNick.setTextColor(color);
						textNick.setText(item.nick);
						tableRow.addView(textNick);
                        
						textScore  = new TextView(this);
						textScore.setTextSize(15);
						textScore.setTextColor(color);
						textScore.setText(item.score);
						tableRow.addView(textScore);
                        
						textDate  = new TextView(this);
						textDate.setTextSize(15);
						textDate.setTextColor(color);
						textDate.setText(item.date);
						tableRow.addView(textDate);
                        
						scoreTable.addView(tableRow, new TableLayout.LayoutParams(
										TableLayout.LayoutParams.WRAP_CONTENT,
										TableLayout.LayoutParams.FILL_PARENT));
					}
				}
			}
		}            
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	

	String buildRankingUrl( Double score)
	{
		// getRawOffset gives milliseconds without daylight saving. Dividing by 3,600,000 keeps
		// whole hours truncated toward zero, e.g. +5:30 (19,800,000 ms) sends 5 and -3:30 sends
		// -3.
		int localTimeZone=TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60); 
		// A Double prints with a decimal part, so a score of 0 is sent as s=0.0.
		String query="a=getScore&i=" + userId+"&gi="+this.gameId+"&s="+score+"&tz="+localTimeZone+"&e=";
		return apiUrl + "?" + query + this.player.resolveUrl(query);
	}
	
	/**
	 * Holds one page of rows in reply order, starting from the rank given by the first row.
	 */
	class RankPage 
	{
		private long firstRank = 0;
		private long lastRank = 0;
		ArrayList< RankItem > items;
		
		public RankPage( long rank ) 
		{    			
			firstRank = rank;
			items = new ArrayList< RankItem >();
		}
		
		public void addItem( RankItem item ) 
		{
			if( item != null ) 
			{
				items.add( item );
				// lastRank assumes consecutive ranks: a page starting at 11 with three items gives
				// 13.
				lastRank = items.size() + firstRank - 1;
			}
		}
		
		/**
		 * An out-of-range index returns null instead of throwing; showRanking skips null items.
		 */
		public RankItem getItem( int index ) 
		{
			RankItem item = null;
			try 
			{
				item = items.get( index );
			} 
			catch ( Exception e ) {}

			return item;
		}
		
		public int size() 
		{
			return items.size();
		}
	}
	
	/**
	 * Score and date are kept as the strings the server sent and are shown unchanged.
	 */
	class RankItem 
	{
		public String  nick;
		public String score;
		public String date;
		public long rank;
		public RankItem( long _rank, String _nick, String _score, String _date ) 
		{
			rank = _rank;
			nick = _nick;
			score = _score;
			date = _date;
		}    
	}

	private class GetRankTask extends AsyncTask {

		/**
		 * The same empty String[][] passed from onCreate and refresh lets this cast succeed;
		 * loadRanking takes no input from params.
		 */
		protected Object doInBackground(Object... params) {
			return fetchRanking((String[][]) params);
		}
        
		protected Integer fetchRanking(String[]... q) {
		
                        loadRanking();
			
			return 0;
		}

		protected void onPostExecute(Object result) {
			showResult((Integer)result);
		}

                /**
                 * Runs on the UI thread after loadRanking and reads the fields it set.
                 */
                protected void showResult(Integer result) {
                	
					showRanking();
                
                	titleView.setText("Leaderboard");
		
                	progressDialog.dismiss();     
                
                	bestRecordView.setText(bestRecordText());
                
                	// The toast appears only when a page loaded but the flag was not 1, e.g. "you
                	// need at least 250.0 ..." when minScore is 250.
                	if (!userRanked && rankPage != null){
                		Toast.makeText(Ranking.this, "you need at least "+String.valueOf(minScore)+" to show your socre on the leaderboard!", Toast.LENGTH_LONG).show();               	
                	}
                                      
			
                }
        }

 
}
