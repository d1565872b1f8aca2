package bme.service.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler that answers a request with a resource: by default the file under the assets'
 * web/ folder named by the request path ("/" is "/index.html"), sent as it is. Subclasses that
 * answer with text (UTF-8, JSON unless the path has a known extension) override isBinaryResponse
 * and getResourceString. A request with no resource
 * is left unhandled, so the next handler or Jetty's 404 answers it.
 */
public class BZResponse extends AbstractHandler
{
	private static final String WEB_ASSETS_DIR = "web";
	private static final String INDEX_PAGE = "/index.html";

	private Context mContext;
	private MimeTypes mMimeTypes;
	//------------
	public BZResponse(Context context)
	{
		mContext = context;
		mMimeTypes = new MimeTypes();
	}
	//------------
	public Context getContext()
	{
		return mContext;
	}
	//------------
	protected boolean isBinaryResponse()
	{
		return true;
	}
	//------------
	private String getAssetName(String target)
	{
		return WEB_ASSETS_DIR.concat(target.equals("/") ? INDEX_PAGE : target);
	}
	//------------
	/**
	 * The asset bytes, or null when there is no such asset.
	 */
	protected byte[] getResourceBytes(String target)
	{
		try
		{
			InputStream stream = mContext.getAssets().open(getAssetName(target));
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = stream.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				return bytes.toByteArray();
			}
			finally
			{
				stream.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}
	//------------
	/**
	 * The asset as UTF-8 text, or null when there is no such asset.
	 */
	protected String getResourceString(String target, Request baseRequest, HttpServletRequest request)
	{
		byte[] bytes = getResourceBytes(target);
		try
		{
			return bytes != null ? new String(bytes, "UTF-8") : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}
	//------------
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		if (isBinaryResponse())
		{
			byte[] bytes = getResourceBytes(target);
			if (bytes != null)
			{
				String contentType = mMimeTypes.getMimeByExtension(getAssetName(target));
				response.setContentType(contentType != null ? contentType : "application/octet-stream");
				response.setStatus(HttpServletResponse.SC_OK);
				response.setContentLength(bytes.length);
				response.getOutputStream().write(bytes);
				baseRequest.setHandled(true);
			}
		}
		else
		{
			String text = getResourceString(target, baseRequest, request);
			if (text != null)
			{
				// A path without a known extension, such as a JSON dataset, is sent as JSON.
				String contentType = mMimeTypes.getMimeByExtension(target);
				response.setContentType((contentType != null ? contentType : "application/json").concat("; charset=utf-8"));
				response.setStatus(HttpServletResponse.SC_OK);
				response.getWriter().write(text);
				baseRequest.setHandled(true);
			}
		}
	}
	//------------
}
