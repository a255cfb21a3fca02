package scores;

import com.renridor.swatarmy.EditProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server (user-api.php on the score API's host), which is not part
 * of this project. It keeps, in memory, each game's users with their nick and best score and
 * answers getScore and setNick as the leaderboard and the nickname screen read them. The app
 * reaches it through the JVM's http.proxyHost / http.proxyPort. It reads the request line
 * itself: the app's %u escapes are not valid URIs.
 */
public class ScoreServer extends Thread
{
	static class User
	{
		String nick;
		double best;
		String date = "";
	}

	private final ServerSocket socket;
	private final int listSize;
	private final Map<String, Map<String, User>> games = new HashMap<String, Map<String, User>>();

	/** Listens on 127.0.0.1 at the port; the list holds the best listSize users of a game. */
	public ScoreServer(int port, int listSize) throws IOException
	{
		this.listSize = listSize;
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	public void close() throws IOException
	{
		socket.close();
	}

	@Override
	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				// GET http://host/user-api.php?a=...&i=... HTTP/1.1
				String line = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1")).readLine();
				String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
				Map<String, String> query = new HashMap<String, String>();
				for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				byte[] body = answer(query).getBytes("UTF-8");
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
				out.flush();
			}
			catch (Exception e)
			{
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private synchronized String answer(Map<String, String> q)
	{
		Map<String, User> users = games.get(q.get("gi"));
		if (users == null)
		{
			users = new HashMap<String, User>();
			games.put(q.get("gi"), users);
		}
		User user = users.get(q.get("i"));
		if (user == null)
		{
			user = new User();
			user.nick = "player" + (users.size() + 1);
			users.put(q.get("i"), user);
		}
		if ("setNick".equals(q.get("a")))
		{
			String nick = EditProfile.unescape(q.get("n"));
			for (User other : users.values())
			{
				if (other != user && nick.equals(other.nick)) return "0\n";
			}
			user.nick = nick;
			return "1\n";
		}
		double score = Double.parseDouble(q.get("s"));
		if (score > user.best)
		{
			user.best = score;
			user.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		}
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
		{
			if (u.best > 0) list.add(u);
		}
		Collections.sort(list, new Comparator<User>()
			{
				public int compare(User a, User b)
				{
					return Double.compare(b.best, a.best);
				}
			});
		list = list.subList(0, Math.min(listSize, list.size()));
		StringBuilder sb = new StringBuilder();
		sb.append(EditProfile.escape(user.nick)).append('\n').append(user.best).append('\n')
				.append(list.contains(user) ? 1 : 0).append('\n')
				.append(list.isEmpty() ? 0 : list.get(list.size() - 1).best).append("\nstart\n");
		for (int i = 0; i < list.size(); i++)
		{
			User u = list.get(i);
			sb.append(EditProfile.escape((i + 1) + "\t" + u.nick + "\t" + (long)u.best + "\t" + u.date)).append('\n');
		}
		return sb.toString();
	}
}
