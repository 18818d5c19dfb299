/*
 * Shows each visible ruler stored in the provider as a floating system-alert window and keeps that
 * set in step with show and hide messages. handleMessage sets or clears a temporary-hidden flag
 * and then starts LoadRulersTask. The task's call() reads the visible rows, and onSuccess removes
 * every window added before it adds the new ones, so a reload replaces the overlays instead of
 * stacking them. The static _current_rulers list is shared by all instances and is what
 * getVisibleCount reports. Each added ruler gets a quick-action popup on its left handle for
 * hiding or editing it, plus a one-shot layout listener that redraws its markers.
 */
package com.garnolio.pndplus3.ruler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.IWorker;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;

import java.util.Vector;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import roboguice.RoboGuice;
import roboguice.inject.InjectResource;
import roboguice.util.RoboAsyncTask;

public class RulerWorker implements IWorker
{
	private static final String TAG = "RulerController";
	BackgroundController mController;
	/**
	 * Rulers whose views are currently added to the window manager. Being static, the list is
	 * shared by every RulerWorker instance, and each onSuccess clears it before refilling it.
	 */
	static private Vector<Ruler> _current_rulers = new Vector();
	@InjectResource(R.string.blood_ruler_edit)
	String blood_ruler_edit;
	@InjectResource(R.string.blood_ruler_hide)
	String blood_ruler_hide;

	/**
	 * Reads 0 while rulers are temporarily hidden, because onSuccess clears the list before it
	 * returns early.
	 */
	public static int getVisibleCount() {
		return _current_rulers.size();
	}

	public RulerWorker(BackgroundController controller)
	{
		this.mController = controller;
		// Fills the injected resource strings and the WindowManager field below; they stay null
		// until this call has run.
		RoboGuice.getInjector(controller).injectMembersWithoutViews(this);
	}

	@Inject
	WindowManager mWindowManager;
	boolean mTemporaryHidden = false;

	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what){
		case BackgroundController.MSG_HIDE_RULERS:
			mTemporaryHidden = true;
			break;
		case BackgroundController.MSG_SHOW_RULERS:
			mTemporaryHidden = false;
			break;
		}
		
		// Every message reloads the rulers using the current flag, including a message that
		// matches neither case.
		new LoadRulersTask(mController).execute();
	}
	
	public class LoadRulersTask extends RoboAsyncTask<Vector<Ruler>>{

		protected LoadRulersTask(Context context)
		{
			super(context);
		}

		@Override
		public Vector<Ruler> call() throws Exception
		{
			Vector<Ruler> rulers = new Vector();
			 // Selects rows whose STATUS equals STATUS_VISIBLE, ordered by LAST_MODIFY_TIME, and
			 // builds one Ruler per row.
			 Cursor c = getContext().getContentResolver().query(DataProvider.RULERS_CONTENT_URI, null, String.format("%s=?", "STATUS"), new String[]{String.valueOf(DataProvider.RulersTable.STATUS_VISIBLE)}, "LAST_MODIFY_TIME");
			if (c.moveToFirst())
				do
				{
					rulers.add(new Ruler.Builder().restoreInstance(getContext(), c));
				}
				while (c.moveToNext());
			c.close();
			return rulers;
		}

		@Override
		protected void onSuccess(Vector<Ruler> rulers) throws Exception
		{
			super.onSuccess(rulers);
			Display display = mWindowManager.getDefaultDisplay();
			
			// Old windows are removed before the hidden check, which is how MSG_HIDE_RULERS
			// empties the screen. A ruler without a view is dropped from the list without a
			// removeView call.
			for (Ruler old_ruler : _current_rulers)
			{
				if (old_ruler.getRulerView() != null)
				{
					mWindowManager.removeView(old_ruler.getRulerView());
					old_ruler.destroy();
				}
			}
			_current_rulers.clear();
			
			if(mTemporaryHidden)			
				return;

			for (final Ruler ruler : rulers){
				FrameLayout.LayoutParams orig_params = (FrameLayout.LayoutParams)ruler.getRulerView().getLayoutParams();
				// The window width is the display width minus the right margin and any positive
				// left margin. For example, a 1080-pixel display with left margin -30 and right
				// margin 20 gives 1080 - (0 + 20) = 1060.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						display.getWidth() - ((orig_params.leftMargin>0?orig_params.leftMargin:0) + orig_params.rightMargin),
						orig_params.height,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = orig_params.leftMargin;
				// A window can't start off-screen, so it is pinned at x = 0 and the left handle
				// shrinks by the overhang instead. With density 2, 50 dp is 100 px, so a left
				// margin of -30 gives a handle width of 70.
				if(params.x < 0){
					LinearLayout.LayoutParams left_params = (LinearLayout.LayoutParams)ruler.getLeftHandleView().getLayoutParams();
					left_params.width = (int) (params.x + 50 * getContext().getResources().getDisplayMetrics().density);
					ruler.getLeftHandleView().setLayoutParams(left_params);
					params.x = 0;
				}
				Log.v(RulerWorker.TAG, "params.x: " + params.x);
				Log.v(RulerWorker.TAG, "params.x: " + (50 * getContext().getResources().getDisplayMetrics().density));
				params.y = orig_params.topMargin;
				mWindowManager.addView(ruler.getRulerView(), params);
				_current_rulers.add(ruler);
				/*  Add Action  */
				final Ruler fruler = ruler;
				// The ids 1 and 2 are the actionId values matched by the switch in the click
				// listener.
				final ActionItem hideItem 	= new ActionItem(1, blood_ruler_hide, getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
				final ActionItem editItem 	= new ActionItem(2, blood_ruler_edit, getContext().getResources().getDrawable(android.R.drawable.ic_menu_edit));
				final QuickAction quickAction = new QuickAction(getContext(), QuickAction.VERTICAL);
				
				quickAction.addActionItem(hideItem);
				quickAction.addActionItem(editItem);
				quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos, int actionId) {
						switch(actionId){
						case 1: //hide
							// Reloading after gone() rebuilds the overlay from the provider, so
							// the screen follows the stored rows.
							fruler.gone(getContext());
							new LoadRulersTask(getContext()).execute();
							break;
						case 2: //edit
							Intent i = new Intent(getContext(), EditRulerAct.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// CLEAR_TASK only takes effect together with NEW_TASK.
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							i.putExtra("ruler_id", fruler._id);
							getContext().startActivity(i);
							break;
						}
					}
				});
				
				
				final int[] location = new int[2];			
				ruler.getLeftHandleView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Display display = mWindowManager.getDefaultDisplay();
						int w = display.getWidth();
						int h = display.getHeight();
						 
						// Example for a 1080 x 1920 display with a 60-pixel status bar: h_trick =
						// 1860 - 1620 = 240, topGap1 = 120, and top_offset = 180 * 6.25 + 120 =
						// 1245, so the popup is shown at y = 1920 - 1245 = 675. Note that w / 6 is
						// integer division and happens before the multiply.
						int h_trick = h - EditRulerAct.getStatusBarHeight(getContext());
						int h_card_height = (int) (w * 1.5); 
						h_trick = h_trick - h_card_height;
						
						int topGap1 = h_trick;
						topGap1 /= 2;
						int top_offset = (int) (w / 6 * 6.25 + topGap1);
						
						quickAction.showAt(v, location, w, h - top_offset);
					}
				});
				
				ViewTreeObserver vto = ruler.getRulerView().getViewTreeObserver(); 
				if(vto.isAlive())
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
					@Override 
					public void onGlobalLayout() { 
						// The listener removes itself first so the markers are computed once,
						// after the window's first layout. Older APIs only have the
						// removeGlobalOnLayoutListener name.
						try{
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
								fruler.getRulerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
							else
								fruler.getRulerView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}catch(Exception e){}
						try{
							fruler.invalidateMarkers(getContext(), true);
						}catch(Exception e){
							e.printStackTrace();
							// If drawing the markers throws, the ruler is destroyed and the whole
							// set is reloaded from the provider.
							fruler.destroy();
							new LoadRulersTask(getContext()).execute();
						}
					} 
				}); 
			}
		}
	}
}
