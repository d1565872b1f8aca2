package bme.service.http;

import android.content.Context;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;

/**
 * The embedded web server. The pages under the assets' web/ folder are tried first; any other path
 * goes to the JSON datasets ("/<Model>/dataset", "/<Model>/fieldsmap").
 */
public class HTTPServer
{
	private static final int PORT = 8080;

	private Server mServer;
	//------------
	public HTTPServer(Context context)
	{
		mServer = new Server(PORT);
		mServer.setHandler(new HandlerList(new BZResponse(context), new JSONResponse(context)));
	}
	//------------
	public Server getServer()
	{
		return mServer;
	}
	//------------
	public int getPort()
	{
		return PORT;
	}
	//------------
}
