/*
 * Lets the player change a nickname on the score server. The field starts with the "nick" extra.
 * The OK button shows a progress dialog and runs SetNickTask, whose background step reads and
 * trims the field, replaces backslash, CR, LF and tab with spaces, escapes the rest and sends a
 * setNick GET request. That request carries the user id and game id taken from MainActivity's
 * static fields. A first response line of exactly "1" sets the shared updated flag, which the
 * UI-thread step reads to show a green success or a red not-available message. The static unescape
 * helper also decodes the lines Ranking reads from the server.
 */
package com.renridor.swatarmy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renridor.common.GamePlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EditProfile extends Activity {
	/**
	 * Reset to false before each submission and set true only by a "1" reply, so it carries the
	 * outcome from the worker thread to showNickResult.
	 */
	boolean updated=false;
	EditText nickField;
	private String nick;
	private String gameId;
	Context context;
	private String userId;
	private ProgressDialog progressDialog = null;
	private String apiUrl;
	private GamePlayer player;
	TextView resultView;


	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        Intent mIntent = this.getIntent();
        nick = mIntent.getStringExtra("nick");
        gameId = mIntent.getStringExtra("mGameID");
     	 apiUrl = "http://api.scores.example/user-api.php";
         // Player and user id are read from static fields on MainActivity at creation time;
         // without a player the activity asks to close.
         player = MainActivity.mPlayer;
     	 userId = MainActivity.mUserID;
        
        if (player == null)
        	finish();
         
        context = this;
        
        setContentView(R.layout.profile);
         
        // the ok button submits the entered nick in the background
        Button buttonPutNick = (Button) findViewById(R.id.ButtonOk);
        buttonPutNick.setOnClickListener(new View.OnClickListener() {
 
			public void onClick(View v) {
				 // Cleared here so a success from an earlier press cannot be reported for this
				 // one.
				 updated = false;
				 SetNickTask setNickTask = new SetNickTask();      
				 progressDialog = ProgressDialog.show(context, "Please Wait", "Be patient! Retrieving data ...");
				 // An empty String[][] becomes the varargs array itself, so the cast to String[][]
				 // in doInBackground succeeds; the nick is read from the field, not from these
				 // params.
				 setNickTask.execute(new String[][]{});
    		}
		});
         
        // get the edit text
        nickField = (EditText) findViewById(R.id.EditTextNick);
        resultView =(TextView) findViewById(R.id.resultString);
        nickField.setText(nick);

    }
	
	  /**
     * Escape the URL encoding.
     *
     * @param source string to escape
     * @return escaped string
     */
    public static String escape(String source)
    {
        // Letters and digits pass through, including non-ASCII letters that Character accepts. Any
        // other char below 256 becomes % plus two lowercase hex digits, and higher chars become %u
        // plus four. For example, "a b" gives "a%20b" and U+20AC gives "%u20ac".
        StringBuffer result = new StringBuffer();

        // Reserves the worst case of six output chars per input char, the length of a %uXXXX form.
        result.ensureCapacity(source.length() * 6);

        for (int idx = 0; idx < source.length(); idx++)
        {
            char ch = source.charAt(idx);

            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch))
            {
                result.append(ch);
            }
            else if (ch < 256)
            {
                result.append("%");

                // Pads values under 16 to two digits, e.g. tab (9) gives "%09" rather than "%9".
                if (ch < 16)
                {
                    result.append("0");
                }

                result.append(Integer.toString(ch, 16));
            }
            else
            {
                result.append("%u");

                // Pads values 0x100 to 0xFFF to four digits, e.g. U+0400 gives "%u0400".
                if (ch < 0x1000)
                {
                    result.append("0");
                }

                result.append(Integer.toString(ch, 16));
            }
        }

        return result.toString();
    }

    /**
     * Unescape the URL encoding.
     *
     * @param source string to unescape
     * @return unescaped string
     */
    public static String unescape(String source)
    {
        // Walks the string from position. Text up to the next % is copied as is, "%u" plus four
        // hex digits becomes one char, and "%" plus two hex digits becomes one char. For example,
        // "a%20b%u20ac" gives "a b" followed by U+20AC. When the digits do not parse, they are
        // appended without their % or %u prefix.
        StringBuffer result = new StringBuffer();
        int position = 0;

        result.ensureCapacity(source.length());

        while (position < source.length())
        {
            int idx = source.indexOf("%", position);

            if (idx == position)
            {
                if (source.charAt(idx + 1) == 'u')
                {
                    try
                    {
                        result.append
                        (
                            (char) Integer.parseInt
                            (
                                source.substring(idx + 2, idx + 6),
                                16
                            )
                        );
                    }
                    catch (Exception e)
                    {
                        result.append(source.substring(idx + 2, idx + 6));
                    }

                    position = idx + 6;
                }
                else
                {
                    try
                    {
                        result.append
                        (
                            (char) Integer.parseInt
                            (
                                source.substring(idx + 1, idx + 3),
                                16
                            )
                        );
                    }
                    catch (Exception e)
                    {
                        result.append(source.substring(idx + 1, idx + 3));
                    }

                    position = idx + 3;
                }
            }
            else if (idx == -1)
            {
                result.append(source.substring(position));
                position = source.length();
            }
            else
            {
                result.append(source.substring(position, idx));
                position = idx;
            }
        }

        // An empty result is returned as a single space, so empty input yields " " rather than "".
        if (result.length() == 0)
            result.append(' ');

        return result.toString();
    }

    
	/**
	 * Turns the string into UTF-8 bytes and re-reads them as ISO-8859-1, so each char holds one
	 * byte value. Letters and the listed punctuation stay, and everything else, digits included,
	 * becomes % plus unpadded hex. For example, "é" gives "%c3%a9" and "1" gives "%31". Any
	 * exception returns the empty string.
	 */
	public static String encode(String str){
		String encodeString = "";
		try {
			String tmp = new String(str.getBytes("UTF8"), "ISO-8859-1");
			char[] chr = tmp.toCharArray();
			StringBuffer strBuff = new StringBuffer();
			for (int i = 0; i < chr.length; i++) {
				if (((chr[i] <= 'z') && (chr[i] >= 'a'))
						|| ((chr[i] <= 'Z') && (chr[i] >= 'A'))
						|| (chr[i] == '-') || (chr[i] == '_') || (chr[i] == '.')
						|| (chr[i] == '!') || (chr[i] == '~') || (chr[i] == '*')
						|| (chr[i] == '\'') || (chr[i] == '(') || (chr[i] == ')')
						|| (chr[i] == ';') || (chr[i] == '/') || (chr[i] == '?')
						|| (chr[i] == ':') || (chr[i] == '@') || (chr[i] == '&')
						|| (chr[i] == '=') || (chr[i] == '+') || (chr[i] == '$')
						|| (chr[i] == ',') || (chr[i] == '#')) {
					strBuff.append(chr[i]);
				} else {
					strBuff.append("%");
					strBuff.append(Integer.toHexString(chr[i]));
				}
			}
			
			encodeString = strBuff.toString();
		} catch (Exception ex) {}
		
		return encodeString;
	}
 
    
	/**
	 * Runs on the worker thread from SetNickTask; it can only set updated to true, and the caller
	 * learns the outcome from that flag.
	 */
	private void submitNick(String newNick)
	{
		if (player != null) {
			if (newNick != null) {
                try {
                	newNick = newNick.replace('\\', ' ');
                	newNick = newNick.replace('\r', ' ');
                	newNick = newNick.replace('\n', ' ');
                	newNick = newNick.replace('\t', ' ');

                	// Escaping turns spaces and punctuation into %XX forms, so the nick can sit in
                	// the query string after n=.
                	newNick = EditProfile.escape(newNick);

                	// create the url and open connection
            		URL url = null;             
                    try {
                            url = new URL(buildSetNickUrl(newNick));      
                            HttpURLConnection conn = (HttpURLConnection)
                                                     url.openConnection();
                            conn.setDoInput(true);
                            // Only the connect step is limited to ten seconds; no read timeout is
                            // set here.
                            conn.setConnectTimeout(10000);
                            conn.setRequestMethod("GET");
                            conn.setRequestProperty("accept", "*/*");

                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            try{
                            	String line=br.readLine();

                            	// An empty reply returns with updated still false; the finally
                            	// block below still disconnects.
                            	if (line == null) {
                            		return;
                            	}                            	
                            	
                            	// Only an exact "1" counts as success; any other first line leaves
                            	// updated false.
                            	if(line.equals("1"))
                            	{
                                    updated=true;
                            	}    
                            	
                            } catch (Exception ex) { ex.printStackTrace();}
                            finally { conn.disconnect(); }
                            
                    } catch (Exception ex) {
                            ex.printStackTrace();
                    }
                   

                } catch (Exception e) {
                	e.printStackTrace();
                }
			}
		}
		
	}
	
	
	/**
	 * The query ends in "&e=", and the value of e is whatever player.resolveUrl returns for that
	 * same query. For user 42, nick Bob and game 7, the query is "a=setNick&i=42&n=Bob&gi=7&e=",
	 * followed by resolveUrl of that string.
	 */
	String buildSetNickUrl(String _nick)
	{
		String query="a=setNick&i=" + userId+ "&n=" + _nick+ "&gi="+ gameId+ "&e=";
		return apiUrl + "?" + query + player.resolveUrl(query);
	}

	
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * Raw AsyncTask: doInBackground runs submitNick off the UI thread and onPostExecute updates
     * the views back on it.
     */
    private class SetNickTask extends AsyncTask {

	    protected Object doInBackground(Object... params) {
	    	return sendNick((String[][]) params);
	    }

	    protected Integer sendNick(String[]... q) {

	    	String newNick=nickField.getText().toString().trim();

	    	// Failures are swallowed and the result is always 0, so success or failure reaches the
	    	// UI only through updated.
	    	try {
	    	submitNick(newNick);
	    	} catch (Exception e) { }
	    	
	    	return 0;
	    }

	    protected void onPostExecute(Object result) {
	    	showNickResult((Integer)result);
	    }

	    protected void showNickResult(Integer result) {

	    	// Closes the dialog shown by the OK button before showing the outcome.
	    	progressDialog.dismiss();    	
	    	String newNick=nickField.getText().toString().trim();                  

	    	if(!updated)
	    	{                     
	    		resultView.setText(newNick +" is not available! try another one!");
	    		resultView.setTextColor(Color.RED);
	    	}
	    	else
	    	{                   
	    		resultView.setText("Congratulations, update successful!");                     
	    		resultView.setTextColor(Color.GREEN);
	    	}

	    }
	}
}
