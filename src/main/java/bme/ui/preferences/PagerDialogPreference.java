/*
 * Base preference that, on click, opens an AlertDialog whose content is a ViewPager filled with
 * pages supplied by subclasses. performClick calls createPagerView, which collects pages through
 * the protected createViews hook and inflates getDialogResource. It then lets setupDialogBuilder
 * add buttons before showing the dialog. Pages and layout are rebuilt on each click, so no view
 * carries over from one opening to the next.
 */
package bme.ui.preferences;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import biz.velrilix.budgetlib.R;

import bme.activity.adapters.ViewsPageAdapter;
import bme.activity.viewsbase.PagerView;

import java.util.ArrayList;

public class PagerDialogPreference extends Preference {
	
	public PagerDialogPreference(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public PagerDialogPreference(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	public PagerDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PagerDialogPreference(Context context) {
		super(context);
		initialize();
	}
	
	private void initialize(){}
	
	/**
	 * Subclasses add their pages here; the base adds none, which leaves the pager empty.
	 */
	protected void createViews(ArrayList<PagerView> aViews){}
	
	private ArrayList<PagerView> createViews(){
		ArrayList<PagerView> views = new ArrayList<PagerView>();
		createViews(views);
		return views;
	}
	
	private View createPagerView(){
		ArrayList<PagerView> views = createViews();
		ViewsPageAdapter pageAdapter = new ViewsPageAdapter(views);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the dialog supplies the layout params; any layout used
		// must contain a ViewPager with id pager.
		View view = inflater.inflate(getDialogResource(), null, false);
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
		return view;
	}
	
	/**
	 * Default layout; subclasses may return another one, as long as it keeps the pager id.
	 */
	protected int getDialogResource(){
		return R.layout.viewpager_layout_dialog;
	}
	
	protected void setupDialogBuilder(AlertDialog.Builder builder){		}
	
	@Override
	public void performClick() {
		final Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getTitle());
		builder.setView(createPagerView());
		// Called after the title and view are set and before create, so buttons added by
		// subclasses are part of the built dialog.
		setupDialogBuilder(builder);
		dialog = builder.create();
		dialog.show();
		// let the dialog's text fields receive focus and show the soft keyboard
		dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);	
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
