package biz.velrilix.budgetlib;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import bme.activity.activities.LockedActivity;
import bme.ui.menu.MenuDirectories;
import bme.ui.menu.MenuHelp;
import bme.utils.android.BZStringResource;
import bme.utils.io.BZNetwork;

import java.util.Stack;

import org.xml.sax.XMLReader;

/**
 * Shows the addresses the application's HTTP server listens on, with an action that stops the
 * server and closes the screen.
 */
public class HTTPServerActivity extends LockedActivity{
	Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.httpserver);
		mContext = this;
		setUpView();
	}
	
	@Override
	protected boolean isRetainingSupported() {
		// Nothing is retained, so the text is rebuilt from resources on every creation.
		return false;
	}
	
	/**
	 * Revert From HTML formatted spanned to Spannable (which can be passed to the textview)
	 */
	private Spannable revertSpanned(Spanned spanned){
		// Each span is copied with its original start, end and flags onto a new Spannable built
		// from the plain text.
		Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
		Spannable reverted = Spannable.Factory.getInstance().newSpannable(spanned.toString());
		// preserve all stylings from the spanned string
		if (spans != null && spans.length > 0) {
			for (int i = spans.length-1; i >=0; i--) {
				reverted.setSpan(spans[i], spanned.getSpanStart(spans[i]), spanned.getSpanEnd(spans[i]), spanned.getSpanFlags(spans[i]));
			}
		}
		return reverted;
	}

	private void setUpView(){
		BZApplication budgetApp = (BZApplication) this.getApplication();
		int httpServerPort = budgetApp.getHTTPServerPort();
		
		TextView textViewAbout = (TextView) this.findViewById(R.id.textViewHttpserverAbout);
		textViewAbout.setLinksClickable(true);
		
		// The formatted address list is the only format argument. Resource strings are replaced
		// after formatting, so replaced text is never read for format specifiers.
		String messageAbout = String.format(this.getString(R.string.activity_http_server_about), BZNetwork.getIPAddresses(true, httpServerPort));
		messageAbout = BZStringResource.replaceResourceStrings(this, messageAbout);
		// Html.fromHtml hands tags it does not handle to ListTagHandler, which lays out ul, ol and
		// li.
		Spanned spannedMessage = Html.fromHtml(messageAbout, null, new ListTagHandler());
		textViewAbout.setText(revertSpanned(spannedMessage));
	}
	
	@Override
	protected void beforeSaveInstance() {}
	
	@Override
	protected Object createRetainObject() {
		return null;
	}

	@Override
	protected Class<?> getRetainObjectClass() {
		return null;
	}

	@Override
	protected void restoreRetainObject(Object retainObject) {}
	
	/**
	 * Handles ul, ol and li tags for Html.fromHtml
	 */
	class ListTagHandler implements Html.TagHandler {
		/**
		 * Keeps track of lists (ol, ul). On bottom of Stack is the outermost list
		 * and on top of Stack is the most nested list.
		 */
		Stack<String> lists = new Stack<String>();
		/**
		 * Tracks indexes of ordered lists so that after a nested list ends
		 * we can continue with correct index of outer list.
		 */
		Stack<Integer> olNextIndex = new Stack<Integer>();
		/**
		 * List indentation in pixels. Nested lists use multiple of this.
		 */
		private static final int indent = 10;
		private static final int listItemIndent = indent * 2;
		/**
		 * Attached to no text. It is only used to read the bullet's own leading margin when nested
		 * bullets are offset.
		 */
		private final BulletSpan bullet = new BulletSpan(indent);

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equalsIgnoreCase("ul")) {
				if (opening) {
					lists.push(tag);
				} else {
					lists.pop();
				}
			} else if (tag.equalsIgnoreCase("ol")) {
				if (opening) {
					lists.push(tag);
					// Every ordered list starts numbering at 1. Its counter is popped when the
					// list closes, so the outer list's numbering resumes.
					olNextIndex.push(1).toString(); //TODO: Add support for lists starting other index than 1
				} else {
					lists.pop();
					olNextIndex.pop().toString();
				}
			} else if (tag.equalsIgnoreCase("li")) {
				if (opening) {
					// Puts each item on a new line. An item at the very start of the text gets no
					// leading newline.
					if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
						output.append("\n");
					}
					// An li must be inside a ul or ol. With an empty stack, peek throws
					// EmptyStackException.
					String parentList = lists.peek();
					if (parentList.equalsIgnoreCase("ol")) {
						start(output, new Ol());
						output.append(olNextIndex.peek().toString() + ". ");
						olNextIndex.push(olNextIndex.pop() + 1);
					} else if (parentList.equalsIgnoreCase("ul")) {
						start(output, new Ul());
					}
				} else {
					if (lists.peek().equalsIgnoreCase("ul")) {
						if (output.charAt(output.length() - 1) != '\n') {
							output.append("\n");
						}
						// Nested BulletSpans increases distance between BULLET_SPAN and text, so we must prevent it.
						int bulletMargin = indent;
						if (lists.size() > 1) {
							// With indent 10 and listItemIndent 20, the leading margin is 0, 20
							// and 40 px at depths 1, 2 and 3. The bullet margin subtracts the
							// bullet's own margin from depth 2 on, and 20 more per level past 2.
							bulletMargin = indent - bullet.getLeadingMargin(true);
							if (lists.size() > 2) {
								// This get's more complicated when we add a LeadingMarginSpan into the same line:
								// we have also counter it's effect to BulletSpan
								bulletMargin -= (lists.size() - 2) * listItemIndent;
							}
						}
						BulletSpan newBullet = new BulletSpan(bulletMargin);
						end(output, Ul.class, new LeadingMarginSpan.Standard(listItemIndent
								* (lists.size() - 1)), newBullet);
					} else if (lists.peek().equalsIgnoreCase("ol")) {
						if (output.charAt(output.length() - 1) != '\n') {
							output.append("\n");
						}
						// At depths 1 to 4 the margin is 0, 20, 20 and 20 px, because outer
						// margins on the same line already add up.
						int numberMargin = listItemIndent * (lists.size() - 1);
						if (lists.size() > 2) {
							// Same as in unordered lists: counter the effect of nested Spans
							numberMargin -= (lists.size() - 2) * listItemIndent;
						}
						end(output, Ol.class, new LeadingMarginSpan.Standard(numberMargin));
					}
				}
			}
		}

		/**
		 * A zero-length mark at the end stays at the item's start while the item's text is
		 * appended after it.
		 */
		private void start(Editable text, Object mark) {
			int len = text.length();
			text.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
		}

		/**
		 * Replaces the latest mark of this kind with the given spans, covering the mark up to the
		 * current end. An item with no text gets no spans.
		 */
		private void end(Editable text, Class<?> kind, Object... replaces) {
			int len = text.length();
			Object obj = getLast(text, kind);
			int where = text.getSpanStart(obj);
			text.removeSpan(obj);
			if (where != len) {
				for (Object replace : replaces) {
					text.setSpan(replace, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		private Object getLast(Spanned text, Class<?> kind) {
			Object[] objs = text.getSpans(0, text.length(), kind);
			if (objs.length == 0) {
				return null;
			} else {
				return objs[objs.length - 1];
			}
		}

		//Dummy classes to create Span marks
		private class Ul {
		}
		private class Ol {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, R.string.menu_http_server_off, 0, R.string.menu_http_server_off);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuHelp.onCreateOptionsMenu(this, menu, 80,false);
		
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.string.menu_http_server_off) {
			stopHTTPServer();
		} else if (MenuDirectories.onOptionsItemSelected(this, item)){
		} else if (MenuHelp.onOptionsItemSelected(this, -1, item)){
		} else {
			return super.onOptionsItemSelected(item);
		}
		// Every item handled above consumes the event.
		return true;
	}
	
	public void stopHTTPServer(){
		((BZApplication)this.getApplication()).stopHTTPServer(mContext);
		this.finish();
	}
}
