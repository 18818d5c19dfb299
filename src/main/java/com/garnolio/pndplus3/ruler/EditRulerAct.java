/*
 * An Android screen for placing, resizing and labelling a ruler overlay, then saving, deleting or
 * discarding it. On create it binds to the background service, loads a stored ruler by id from the
 * content provider or builds a new one, and wires up drag handles, a joystick, five marker fields
 * and two popup menus. Dragging a handle edits the ruler view's layout margins directly. Releasing
 * a handle makes it the single active component, whose joystick callbacks then move it in small
 * steps. Marker edits are joined into a comma string and applied on the next message-loop turn.
 * When the screen finishes, it asks the service to show rulers again, unbinds, and exports all
 * rulers to CSV in the background.
 */
package com.garnolio.pndplus3.ruler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.garnolio.pndplus3.BackgroundController;
import com.garnolio.pndplus3.BackgroundControllerConnection;
import com.garnolio.pndplus3.MainDrawer;
import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.faq.FaqDialogFragment;
import com.garnolio.pndplus3.miniskyozora.view.MiniSkyozoraView;
import com.zerokol.views.JoystickViewCus;
import com.zerokol.views.JoystickViewCus.OnJoystickMoveListener;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;
import roboguice.util.RoboAsyncTask;

/**
 * Acts as the touch, click, joystick and text-change listener for its own views; Roboguice
 * inflates the layout and fills the annotated views and strings before onCreate's body runs.
 */
@ContentView(R.layout.activity_edit_ruler)
public class EditRulerAct extends RoboFragmentActivity implements OnTouchListener
		, OnClickListener, OnJoystickMoveListener, TextWatcher {
	private static final String TAG = "EditRulerAct";
	@InjectView(R.id.ruler)
	View mRulerBody = null;
	Ruler ruler = null;

	@InjectView(R.id.ruler_name)
	EditText ruler_name;

	@InjectView(R.id.ruler_config)
	ViewGroup ruler_config;
	
	@InjectView(R.id.marker0)
	TextView marker0;
	@InjectView(R.id.marker1)
	TextView marker1;
	@InjectView(R.id.marker2)
	TextView marker2;
	@InjectView(R.id.marker3)
	TextView marker3;
	@InjectView(R.id.marker4)
	TextView marker4;
	
	@InjectView(R.id.loadCatSheetBtn)
	Button loadCatSheetBtn;
	@InjectView(R.id.webContent)
	MiniSkyozoraView webContent;

	@InjectView(R.id.catSheetHintPanel)
	ViewGroup catSheetHintPanel;
	@InjectView(R.id.sourcefromtext)
	TextView sourcefromtext;

	@InjectResource(R.string.blood_ruler_discard_change)
	String blood_ruler_discard_change;
	@InjectResource(R.string.blood_ruler_save_change)
	String blood_ruler_save_change;
	@InjectResource(R.string.blood_ruler_delete)
	String blood_ruler_delete;
	@InjectResource(R.string.blood_ruler_instruction)
	String blood_ruler_instruction;
	@InjectResource(R.string.blood_ruler_correct)
	String blood_ruler_correct;
	@InjectResource(R.string.blood_ruler_unknown_name)
	String blood_ruler_unknown_name;
	@InjectResource(R.string.blood_ruler_black_theme)
	String blood_ruler_black_theme;
	@InjectResource(R.string.blood_ruler_white_theme)
	String blood_ruler_white_theme;
	@InjectResource(R.string.blood_ruler_grey_theme)
	String blood_ruler_grey_theme;

	@InjectView(R.id.moreBtn)
	ImageButton moreBtn;
	@InjectView(R.id.settingBtn)
	ImageButton settingBtn;
	
	@InjectView(R.id.joystick)
	JoystickViewCus joystick;
	@InjectView(R.id.joystick_panel)
	ViewGroup joystick_panel;
	@InjectView(R.id.close_joystick_panel)
	ImageButton close_joystick_panel;
	@InjectView(R.id.top_panel)
	LinearLayout top_panel;
	
	
	@Inject
	InputMethodManager mInputMethodManager;

	LeftHandle mLeftHandle = null;
	RightHandle mRightHandle = null;
	BodyHandle mBodyHandle = null;
	/**
	 * Filled by display.getSize in onCreate; its width bounds handle drags and sets minWidth.
	 */
	Point screenSize = new Point();
	/**
	 * Only its bottom is read here; it is the lower limit for the ruler's topMargin during a body
	 * drag.
	 */
	Rect rulerRect = null;
	
	private BackgroundControllerConnection mConnection = new BackgroundControllerConnection();


	/**
	 * The drag in progress, or null when none is. The next touch event on a handle is read as a
	 * drag start or a drag step depending on this value.
	 */
	DragDirection mDirection = null;
	static enum DragDirection {
		UpDown, LeftPadding, RightPadding
	}

	/**
	 * Layout params captured on ACTION_DOWN and edited in place on each ACTION_MOVE, then written
	 * back with setLayoutParams.
	 */
	FrameLayout.LayoutParams ruler_params = null;
	/**
	 * Offsets between the finger and the ruler margins, taken at ACTION_DOWN, so the edge keeps
	 * its distance from the finger and does not jump to it.
	 */
	float dLeft = 0, dRight = 0, dy = 0;
	/**
	 * Replaced in onCreate by a quarter of the screen width, e.g. 270 px on a 1080 px screen;
	 * handle drags may not make the ruler this narrow or narrower.
	 */
	int minWidth = 500;
	/**
	 * Looks up the platform dimen by name and returns 0 when the resource is absent, so callers
	 * subtract nothing on devices without it.
	 */
	public static int getStatusBarHeight(Context ctx) { 
		  int result = 0;
		  int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		  if (resourceId > 0) {
		    result = ctx.getResources().getDimensionPixelSize(resourceId);
		  } 
		  return result;
		}
    /**
     * Same lookup as getStatusBarHeight, for the navigation bar; 0 when the dimen is missing.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    
    /**
     * Bound to the looper of the thread that constructs the activity; afterTextChanged posts
     * marker updates through it.
     */
    Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		Log.v(TAG,"onCreate");
		
		bindService(new Intent(this, BackgroundController.class), mConnection, BIND_AUTO_CREATE);
		Display display = getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);
		// Example: width 1080 gives minWidth 270.
		minWidth = screenSize.x/4;
		Log.v(TAG,"screenSize: "+screenSize);
		
		FrameLayout.LayoutParams rclp = (android.widget.FrameLayout.LayoutParams) ruler_config.getLayoutParams();
		// Panel height is five sixths of the width plus half the height left after the status bar
		// and 1.5 widths. Example: 1080x1920 with a 75 px status bar gives 900 + (1920-75-1620)/2
		// = 900 + 112 = 1012, with the half rounded down by integer division.
		rclp.height = (screenSize.x/6*5)+(screenSize.y-getStatusBarHeight(this)-(int)(screenSize.x*1.5))/2;
		ruler_config.setLayoutParams(rclp);
		FrameLayout.LayoutParams jslp = (android.widget.FrameLayout.LayoutParams) joystick_panel.getLayoutParams();
		// Same formula as the config panel, so the joystick panel covers exactly the same area.
		jslp.height = (screenSize.x/6*5)+(screenSize.y-getStatusBarHeight(this)-(int)(screenSize.x*1.5))/2;
		joystick_panel.setLayoutParams(jslp);
		// Bottom bound for the ruler's top edge: screen height minus navigation bar, panel height
		// and 1.25 sixths of the width. Example: 1920 - 144 - 1012 - (int)(180*1.25=225) = 539.
		rulerRect = new Rect(0, 0, 0, screenSize.y-getNavigationBarHeight()-rclp.height-(int)(screenSize.x/6*1.25));
		Log.v(TAG,"rulerRect: "+rulerRect);
		
		int defaultTheme = 0;
		// An id extra means edit an existing row: the title and stored theme come from that row.
		// Otherwise a fresh ruler gets the placeholder name and theme 0.
		if (getIntent().hasExtra("ruler_id")) {
			Cursor ck = getContentResolver().query(DataProvider.RULERS_CONTENT_URI,
					null, String.format("%s=?", BaseColumns._ID), new String[]{String.valueOf(getIntent().getLongExtra("ruler_id", -1))}, null);
			if (ck.moveToFirst()) {
				ruler = new Ruler.Builder().setRulerView(mRulerBody).restoreInstance(this, ck);
				ruler_name.setText(ck.getString(ck.getColumnIndex("TITLE")));
				defaultTheme = ck.getInt(ck.getColumnIndex("THEME"));
				Log.v(TAG,"defaultTheme: "+defaultTheme);
			}
			ck.close();
		} else {
			ruler = new Ruler.Builder().setRulerView(mRulerBody).newInstance(this);
			ruler_name.setText(blood_ruler_unknown_name);
		}
		
		// Defers the first marker redraw until the ruler view has been laid out; the listener
		// removes itself so it runs once, not on every later layout pass.
		ViewTreeObserver vto = ruler.getRulerView().getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ruler.getRulerView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

					ruler.invalidateMarkers(EditRulerAct.this, false);
				}

			});
		}
		
		// All three handles are built before the stored theme is applied below, because
		// onThemeChanged calls toBeBlured on each of them.
		mLeftHandle = new LeftHandle(ruler.getLeftHandleView(), this, ruler.getRulerView());
		mRightHandle = new RightHandle(ruler.getRightHandleView(), this, ruler.getRulerView());
		mBodyHandle = new BodyHandle(ruler.getBodyHandleView(), this, ruler.getRulerView());
		findViewById(R.id.workspace).setOnTouchListener(this);
		joystick.setOnJoystickMoveListener(this, 100);
		
		// Colour index i of Ruler._colors goes to marker i. The text listeners are attached before
		// prefillConfigPanelMarkers, so filling the fields already triggers afterTextChanged and
		// queues marker updates.
		marker0.setBackgroundColor(Color.parseColor(Ruler._colors[0]));
		marker0.addTextChangedListener(this);
		marker1.setBackgroundColor(Color.parseColor(Ruler._colors[1]));
		marker1.addTextChangedListener(this);
		marker2.setBackgroundColor(Color.parseColor(Ruler._colors[2]));
		marker2.addTextChangedListener(this);
		marker3.setBackgroundColor(Color.parseColor(Ruler._colors[3]));
		marker3.addTextChangedListener(this);
		marker4.setBackgroundColor(Color.parseColor(Ruler._colors[4]));
		marker4.addTextChangedListener(this);
		
		prefillConfigPanelMarkers(ruler.getMarkersStringArray());

		// Items for the overflow menu; their ids are the ACTION_DAEMON_* constants matched in the
		// click switch below.
		final ActionItem discard = new ActionItem(ACTION_DAEMON_DISMISS,
				blood_ruler_discard_change,
				getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
		
		final ActionItem save = new ActionItem(ACTION_DAEMON_SAVE,
				blood_ruler_save_change,
				getResources().getDrawable(android.R.drawable.ic_menu_save));
		
		final ActionItem delete = new ActionItem(ACTION_DAEMON_DELETE,
				blood_ruler_delete,
				getResources().getDrawable(android.R.drawable.ic_menu_delete));
		
		ActionItem ins = new ActionItem(ACTION_DAEMON_INSTRUCTION,
				blood_ruler_instruction,
				getResources().getDrawable(android.R.drawable.ic_menu_help));
		
		ActionItem correct = new ActionItem(ACTION_DAEMON_CORRECT,
				blood_ruler_correct,
				getResources().getDrawable(android.R.drawable.ic_menu_help));
		
		final QuickAction quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.addActionItem(discard);
		quickAction.addActionItem(save);
		quickAction.addActionItem(delete);
		quickAction.addActionItem(ins);
		quickAction.addActionItem(correct);
        quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                case ACTION_DAEMON_DISMISS:
                	EditRulerAct.this.finish();
                	break;
                case ACTION_DAEMON_SAVE:
                	try {
	
        				// The integer data of the current theme's themeid attribute is what gets
        				// passed to save as the ruler's theme.
        				TypedValue outValue = new TypedValue();
        				EditRulerAct.this.getTheme().resolveAttribute(R.attr.themeid, outValue, true);
						Log.v(TAG, "theme: " + outValue.data);
                		ruler.save(EditRulerAct.this, ruler_name.getText().toString(), outValue.data);
                	    // Finishes only when save returns normally; if it throws, the editor stays
                	    // open and the exception message is shown in a toast.
                	    EditRulerAct.this.finish();
                	    
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	Toast.makeText(EditRulerAct.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                	break;
                case ACTION_DAEMON_DELETE:
                	try {
                		// Same pattern as save: the screen closes only when the delete succeeds.
                		ruler.delete(EditRulerAct.this);
                		finish();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	Toast.makeText(EditRulerAct.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                	break;
                case ACTION_DAEMON_INSTRUCTION:
               		// Opens the help dialog keyed "ruler-instruction", using the tapped item's
               		// title as both dialog title and fragment tag.
               		FragmentManager fm = EditRulerAct.this.getSupportFragmentManager();
					FaqDialogFragment fagDialog = new FaqDialogFragment(
							"ruler-instruction",
							source.getActionItem(pos).getTitle());
					fagDialog.show(fm, source.getActionItem(pos).getTitle());
                	break;
                case ACTION_DAEMON_CORRECT:
               		FragmentManager fm1 = EditRulerAct.this.getSupportFragmentManager();
					FaqDialogFragment fagDialog1 = new FaqDialogFragment(
							"ruler-demo",
							source.getActionItem(pos).getTitle());
					fagDialog1.show(fm1, source.getActionItem(pos).getTitle());
                	break;
                }
            }
        });
        moreBtn.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	quickAction.show(v);
            }
        });
        
        // Theme item ids 0, 1 and 2 are the values the listener below maps to styles. Sticky items
        // keep the popup open after a tap, so themes can be tried in turn.
        ActionItem black = new ActionItem(0, blood_ruler_black_theme,
                getResources().getDrawable(R.drawable.ruler_theme_black));
        ActionItem white = new ActionItem(1, blood_ruler_white_theme,
                getResources().getDrawable(R.drawable.ruler_theme_white));
        ActionItem grey = new ActionItem(2, blood_ruler_grey_theme,
                getResources().getDrawable(R.drawable.ruler_theme_grey));
        black.setSticky(true);
        white.setSticky(true);
        grey.setSticky(true);
        
    	final QuickAction quickAction1 = new QuickAction(this, QuickAction.VERTICAL);
    	quickAction1.addActionItem(black);    	
    	quickAction1.addActionItem(white);    	
    	quickAction1.addActionItem(grey);
    	
    	final OnActionItemClickListener stickListener = new OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
            	switch (actionId) {
            	case 0:
            		// setTheme changes what getTheme resolves from now on; onThemeChanged then
            		// re-resolves the handle drawables and line colours against the new theme.
            		EditRulerAct.this.setTheme(R.style.BlackRulerTheme);
            		break;
            	case 1:
            		EditRulerAct.this.setTheme(R.style.WhiteRulerTheme);
            		break;
            	case 2:
            		EditRulerAct.this.setTheme(R.style.GreyRulerTheme);
            		break;
            	}
            	// Runs for any id, including one outside 0 to 2, which leaves the theme unchanged
            	// but still resets the handles.
            	onThemeChanged();
            }
        };
    	quickAction1.setOnActionItemClickListener(stickListener);
    	
        settingBtn.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	quickAction1.show(v);
            }
        });
        
        // apply the stored (or default) theme
        stickListener.onItemClick(null, -1, defaultTheme);
        
        loadCatSheetBtn.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// showDialog caches the dialog per id, so onCreateDialog builds the cat-sheet list
            	// on the first request only.
            	EditRulerAct.this.showDialog(CATSHEET_LISTING, null);
            }
        });
        
        sourcefromtext.setOnClickListener(new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
                TextView tv = (TextView)v;
                String url = tv.getText().toString().replaceAll("^\\S+\\s+", "");
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(url));
                EditRulerAct.this.startActivity(webIntent);
            }
        });
        
        // Tapping the panel background or its close button drops focus from the active component,
        // which also hides the panel.
        OnClickListener closeJoystickListener = new OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	blurComponents();
            }
        };
        close_joystick_panel.setOnClickListener(closeJoystickListener);
        joystick_panel.setOnClickListener(closeJoystickListener);
        
        // Sent after setup so the service hides the rulers while this editor shows its own copy;
        // onPause sends the matching show message.
        mConnection.send(Message.obtain(null, BackgroundController.MSG_HIDE_RULERS));
	}
	
	/**
	 * Dialog id handed to showDialog and matched in onCreateDialog.
	 */
	protected static final int CATSHEET_LISTING = 0x1636;
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog result;
		switch (id) {
		case CATSHEET_LISTING: {
			// Active cat sheets only, newest first; the item click handler repeats this exact
			// query so positions line up.
			Cursor cursor = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI, null, String.format("%s=?", "STATUS"),
					new String[]{String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE)}, "TIME DESC");
			// With no active sheets, it offers to go to the main screen, passing a string resource
			// id as EXTRA_REASON, and closes this editor.
			if (cursor.getCount() == 0) {
				cursor.close();
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(R.string.cat_sheet_warning_empty_list)
				.setPositiveButton(R.string.blood_ruler_pick_catsheet_go_to_catsheet, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	Intent intent = new Intent(EditRulerAct.this, MainDrawer.class);
                    	intent.putExtra("EXTRA_REASON", R.string.cat_sheet_warning_no_more);
                    	EditRulerAct.this.startActivity(intent);
                    	finish();
                    }
                })
				.setNegativeButton(R.string.blood_ruler_pick_catsheet_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                ;
				
				result = builder.create();
			} else {
			    // The activity now manages this cursor's lifecycle, so it is not closed here while
			    // the adapter still reads from it.
			    startManagingCursor(cursor);
			    // Each row shows DUNGEON in text2 and DIFFICULTY in text1 of the two-line item.
			    String[] from = {"DUNGEON", "DIFFICULTY"};
			    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
			        android.R.layout.simple_list_item_2, cursor, from,
			        new int[] { android.R.id.text2, android.R.id.text1 });
			    
			    AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.blood_ruler_pick_catsheet_title)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {				    	
                    	// The tapped position is resolved against a fresh query: moveToFirst then
                    	// move(which) lands on row which, e.g. which 2 reads the third newest
                    	// sheet. Its SOURCE is loaded into the web view and shown in the hint
                    	// panel.
                    	Cursor cursor = getContentResolver().query(DataProvider.CATSHEETS_CONTENT_URI, null, String.format("%s=?", "STATUS"),
                    			new String[]{String.valueOf(DataProvider.CatSheetTable.STATUS_ACTIVE)}, "TIME DESC");
                    	cursor.moveToFirst();
						cursor.move(which);
                        String url = cursor.getString(cursor.getColumnIndex("SOURCE"));
						cursor.close();
						webContent.loadSkyozoraUrl(url);
						// The URL becomes the tail of the source text, which the sourcefromtext
						// click handler later recovers by dropping the leading word.
						sourcefromtext.setText(String.format(getString(R.string.str_source_from_url), url));
						catSheetHintPanel.setVisibility(View.VISIBLE);
                    }
                })
				.setNegativeButton(R.string.blood_ruler_pick_catsheet_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
				
				result = builder.create();
			}
			} 
			break;
			
		default:
			result = super.onCreateDialog(id, args);
		
		}
		
		return result;
	}
	
	/**
	 * Unfocuses all three handles, so each redraws its normal look from the current theme, and
	 * hides the joystick panel.
	 */
	protected void onThemeChanged() {
		mLeftHandle.toBeBlured();
		mRightHandle.toBeBlured();
		mBodyHandle.toBeBlured();
		joystick_panel.setVisibility(View.GONE);
	}

	/**
	 * Ids of the overflow menu items; they only need to differ from each other.
	 */
	static final int ACTION_DAEMON_DISMISS = 1;
	static final int ACTION_DAEMON_SAVE = 2;
	static final int ACTION_DAEMON_DELETE = 3;
	static final int ACTION_DAEMON_INSTRUCTION = 4;
	static final int ACTION_DAEMON_CORRECT = 5;

	
	/**
	 * A draggable part of the ruler. It registers the activity as its view's touch listener and
	 * turns joystick directions into margin changes on the ruler body.
	 */
	abstract static class RulerComponent {
		View rulerBody = null;
		View view = null;
		RulerComponent(View v, OnTouchListener l, View b) {
			view = v;
			view.setOnTouchListener(l);
			rulerBody = b;
		}

		/**
		 * Clears the shared focus unconditionally, even when another component held it; subclasses
		 * then restore their unfocused look.
		 */
		void toBeBlured() {
			_activeComponent = null;
		}

		/**
		 * Makes this the one component that receives joystick input.
		 */
		void toBeFocused() {
			_activeComponent = this;
		}
		
		abstract void onJoystickFront(int power);
		abstract void onJoystickBottom(int power);
		abstract void onJoystickLeft(int power);
		abstract void onJoystickRight(int power);
		

		/**
		 * Scales joystick power to pixels per callback: power 100 moves 5 px, and any power below
		 * 20 moves nothing because of integer division.
		 */
		static int _divider = 20;
		/**
		 * Shared by every component; null means joystick moves are ignored.
		 */
		static RulerComponent _activeComponent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a real finish restores the service's rulers and unbinds here; a rotation keeps the
		// binding until onDestroy.
		if (this.isFinishing()) {
			mConnection.send(Message.obtain(null, BackgroundController.MSG_SHOW_RULERS));
			unbindService(mConnection);
			
			// Writes the rulers table to rulers.csv off the UI thread; the Boolean result is not
			// used.
			new RoboAsyncTask<Boolean>(this) {
				public Boolean call() throws Exception {
					DataProvider.CSVConvertHelper.exportToCSV(DataProvider.RULERS_CONTENT_URI, "rulers.csv", EditRulerAct.this);
					return null;
				}
			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause unbinds a finishing editor; one recreated on rotation binds anew in onCreate.
		if (!isFinishing())
			unbindService(mConnection);
	}
	
	
	/**
	 * Stores the comma-joined marker string on the ruler and redraws its markers.
	 */
	protected void onMarkerChanged(String markerString) {
			ruler.markers = markerString;
			ruler.invalidateMarkers(this, false);
	}

	/**
	 * Left edge of the ruler; its joystick moves change only leftMargin.
	 */
	class LeftHandle extends RulerComponent {
		LeftHandle(View v, OnTouchListener l, View b) {
			super(v, l, b);
		}

		@Override
		void toBeBlured() {
			super.toBeBlured();
			TypedValue pd = new TypedValue();
			// Resolves the drawable resource for the normal left handle from the current theme, so
			// the image follows the theme last set.
			getTheme().resolveAttribute(R.attr.ruler_left_handle_normal, pd, true);
			((ImageView) view).setImageDrawable(getResources().getDrawable(pd.resourceId));
		}

		@Override
		void toBeFocused() {
			super.toBeFocused();
			TypedValue pd = new TypedValue();
			getTheme().resolveAttribute(R.attr.ruler_left_handle_active, pd, true);
			((ImageView) view).setImageDrawable(getResources().getDrawable(pd.resourceId));
			// A side handle is limited to horizontal joystick movement.
			joystick.setDirection(JoystickViewCus.Direction.LeftRight);
			joystick_panel.setVisibility(View.VISIBLE);
		}
		
		@Override
		void onJoystickFront(int power) {
			
		}
		@Override
		void onJoystickBottom(int power) {

		}
		@Override
		void onJoystickLeft(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
	        // A larger leftMargin pulls the left edge inward. Example: power 60 adds 3 px.
	        ruler_params.leftMargin = ruler_params.leftMargin + power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
			ruler.invalidateMarkers(EditRulerAct.this, false);
		}
		@Override
		void onJoystickRight(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
	        ruler_params.leftMargin = ruler_params.leftMargin - power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
			ruler.invalidateMarkers(EditRulerAct.this, false);
		}
	}
	
	/**
	 * Right edge of the ruler; its joystick moves change only rightMargin, with signs mirrored
	 * from LeftHandle.
	 */
	class RightHandle extends RulerComponent {
		RightHandle(View v, OnTouchListener l, View b) {
			super(v, l, b);
		}

		@Override
		void toBeBlured() {
			super.toBeBlured();
			TypedValue pd = new TypedValue();
			getTheme().resolveAttribute(R.attr.ruler_right_handle_normal, pd, true);
			((ImageView) view).setImageDrawable(getResources().getDrawable(pd.resourceId));
		}

		@Override
		void toBeFocused() {
			super.toBeFocused();
			TypedValue pd = new TypedValue();
			getTheme().resolveAttribute(R.attr.ruler_right_handle_active, pd, true);
			((ImageView) view).setImageDrawable(getResources().getDrawable(pd.resourceId));
			joystick.setDirection(JoystickViewCus.Direction.LeftRight);
			joystick_panel.setVisibility(View.VISIBLE);
		}
		
		@Override
		void onJoystickFront(int power) {
			
		}
		@Override
		void onJoystickBottom(int power) {

		}
		@Override
		void onJoystickLeft(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
	        // Shrinking rightMargin pushes the right edge outward, widening the ruler.
	        ruler_params.rightMargin = ruler_params.rightMargin - power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
			ruler.invalidateMarkers(EditRulerAct.this, false);
		}
		@Override
		void onJoystickRight(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
	        ruler_params.rightMargin = ruler_params.rightMargin + power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
			ruler.invalidateMarkers(EditRulerAct.this, false);
		}
	}

	/**
	 * Middle of the ruler; it moves the whole ruler without changing its width.
	 */
	class BodyHandle extends RulerComponent {
		/**
		 * ARGB colours with alpha 0x33: a faint red tint when focused, a faint dark tint
		 * otherwise.
		 */
		int bodyActiveColor = Color.parseColor("#33ff0000");
		int bodyNormalColor = Color.parseColor("#33000000");
		BodyHandle(View v, OnTouchListener l, View b) {
			super(v, l, b);
		}

		@Override
		void toBeBlured() {
			super.toBeBlured();
			View vv = view.findViewById(R.id.marker_container); 
			vv.setBackgroundColor(bodyNormalColor);
			TypedValue pd = new TypedValue();
			// One theme colour is applied to the top and bottom lines inside this view and to the
			// left and right lines found in its parent.
			getTheme().resolveAttribute(R.attr.handle_color, pd, true);
			view.findViewById(R.id.topLine).setBackgroundColor(
					getResources().getColor(pd.resourceId));
			view.findViewById(R.id.bottomLine).setBackgroundColor(
					getResources().getColor(pd.resourceId));
			((View) view.getParent()).findViewById(R.id.rightLine)
					.setBackgroundColor(
							getResources().getColor(pd.resourceId));
			((View) view.getParent()).findViewById(R.id.leftLine)
					.setBackgroundColor(
							getResources().getColor(pd.resourceId));

		}

		@Override
		void toBeFocused() {
			super.toBeFocused();
			View vv = view.findViewById(R.id.marker_container);
			vv.setBackgroundColor(bodyActiveColor);
			// The body may move in all four directions, unlike the side handles.
			joystick.setDirection(JoystickViewCus.Direction.UpDownLeftRight);
			joystick_panel.setVisibility(View.VISIBLE);
		}
		
		@Override
		void onJoystickFront(int power) {
			FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) super.rulerBody.getLayoutParams();
	        // Smaller topMargin moves the ruler up; unlike drags, joystick moves do not check
	        // rulerRect.
	        rp.topMargin = rp.topMargin - power/_divider;
	        super.rulerBody.setLayoutParams(rp);
		}
		@Override
		void onJoystickBottom(int power) {
			FrameLayout.LayoutParams rp = (FrameLayout.LayoutParams) rulerBody.getLayoutParams();
	        rp.topMargin = rp.topMargin + power/_divider;
	        rulerBody.setLayoutParams(rp);
		}
		@Override
		void onJoystickLeft(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
			// Both margins change by the same step in opposite directions, so the width stays
			// fixed. Example: power 40 moves the ruler 2 px.
			ruler_params.leftMargin = ruler_params.leftMargin + power/_divider;
			ruler_params.rightMargin = ruler_params.rightMargin - power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
		}
		@Override
		void onJoystickRight(int power) {
			ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
			ruler_params.leftMargin = ruler_params.leftMargin - power/_divider;
			ruler_params.rightMargin = ruler_params.rightMargin + power/_divider;
	        mRulerBody.setLayoutParams(ruler_params);
		}
	}

	/*
	 * Drags the ruler handles and body; touching the workspace blurs the
	 * active component.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true on ACTION_DOWN keeps later events of the gesture coming to the touched
		// handle.
		boolean result = false;
		Log.v(TAG, "id:" + v.getId() + " event:" + event.getAction());
		
		switch (v.getId()) {
		case R.id.workspace:
			blurComponents();
			break;
			
		case R.id.leftHandle:
			if (mDirection != DragDirection.LeftPadding) {
				// A drag starts only on ACTION_DOWN: earlier focus is dropped and the
				// finger-to-margin offset is recorded.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					blurComponents();
					ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
					dLeft = event.getRawX() - ruler_params.leftMargin;
					mDirection = DragDirection.LeftPadding;
					hideSoftKeyboard();
					result = true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    		// Applies the move only while the resulting width stays above minWidth.
		    		// Example: screen 1080, minWidth 270, rightMargin 100, dLeft 20: rawX 700
		    		// gives leftMargin 680 and width 300, which is accepted; rawX 740 gives width
		    		// 260, which is ignored.
		    		if (screenSize.x - (int) (event.getRawX() - dLeft) - ruler_params.rightMargin > minWidth) {
		    			ruler_params.leftMargin = (int) (event.getRawX() - dLeft);
		    			mRulerBody.setLayoutParams(ruler_params);
		    			ruler.invalidateMarkers(this, false);
		    			result = true;
		    		}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mDirection = null;
					mLeftHandle.toBeFocused();
				}
			}
			break;

		case R.id.rightHandle:
			if (mDirection != DragDirection.RightPadding) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					blurComponents();
					ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
					// Measured from the right edge, so rightMargin = screenX - rawX - dRight
					// tracks the finger as it moves.
					dRight = screenSize.x - event.getRawX() - ruler_params.rightMargin;
					mDirection = DragDirection.RightPadding;
					hideSoftKeyboard();
					result = true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    		// Same width rule as the left handle, computed with the candidate rightMargin.
		    		if (screenSize.x - ruler_params.leftMargin - (int) (screenSize.x - event.getRawX() - dRight) > minWidth) {
		    			ruler_params.rightMargin = (int) (screenSize.x - event.getRawX() - dRight);
		    			mRulerBody.setLayoutParams(ruler_params);
		    			ruler.invalidateMarkers(this, false);
		    			result = true;
		    		}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mDirection = null;
					mRightHandle.toBeFocused();
				}
			}
			break;
			
		case R.id.bodyHandle:

			if (mDirection != DragDirection.UpDown) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					blurComponents();
					ruler_params = (FrameLayout.LayoutParams) mRulerBody.getLayoutParams();
					// The body records all three offsets so one move can set the top and both side
					// margins.
					dy = event.getRawY() - ruler_params.topMargin;
					dLeft = event.getRawX() - ruler_params.leftMargin;
					dRight = screenSize.x - event.getRawX() - ruler_params.rightMargin;
					mDirection = DragDirection.UpDown;
					hideSoftKeyboard();
					result = true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The new top must lie strictly between the top panel's measured height and
					// rulerRect.bottom; otherwise the whole step, horizontal part included, is
					// skipped.
					if (event.getRawY() - dy < rulerRect.bottom && event.getRawY() - dy > top_panel.getMeasuredHeight()) {
						ruler_params.topMargin = (int) (event.getRawY() - dy);
						// left + right equals screenX - dLeft - dRight, which stays constant for
						// the whole drag, so the ruler moves sideways at a fixed width.
						ruler_params.leftMargin = (int) (event.getRawX() - dLeft);
						ruler_params.rightMargin = (int) (screenSize.x - event.getRawX() - dRight);
		    			mRulerBody.setLayoutParams(ruler_params);
		    			result = true;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mDirection = null;
					mBodyHandle.toBeFocused();
				}
			}

			break;
		}

		return result;
	}

	/**
	 * Hides the keyboard for whichever view currently has focus.
	 */
	public void hideSoftKeyboard() {
		mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Only a focused component is blurred and the joystick hidden; the keyboard is hidden in every
	 * case.
	 */
	private void blurComponents() {
		if (RulerComponent._activeComponent != null) {
			RulerComponent._activeComponent.toBeBlured();
			joystick_panel.setVisibility(View.GONE);
		}
		hideSoftKeyboard();

	}

	/**
	 * Only logs the clicked view's id.
	 */
	@Override
	public void onClick(View v) {
		Log.v(TAG, "v: " + v.getId());
	}
	
	@Override
	public void onValueChanged(int angle, int power, int direction) {
		// Ignored while no component is focused. Direction codes 1, 5, 7 and 3 go to left, right,
		// bottom and front; other codes do nothing.
		if (RulerComponent._activeComponent != null) {
			Log.v(TAG, " " + String.valueOf(power) + "%");
			switch (direction) {
			case 1:
				RulerComponent._activeComponent.onJoystickLeft(power);
				break;
			case 5:
				RulerComponent._activeComponent.onJoystickRight(power);
				break;
			case 7:
				RulerComponent._activeComponent.onJoystickBottom(power);
				break;
			case 3:
				RulerComponent._activeComponent.onJoystickFront(power);
				break;
			}
		}
	}
	
	/**
	 * Each field is set in its own try, so a short array fills only the leading fields. Example:
	 * three entries set marker0 to marker2 and leave the rest unchanged; a null array sets none.
	 */
	public void prefillConfigPanelMarkers(String markers[]) {
		try {
			marker0.setText(markers[0]);
		} catch (Exception e) {}
		try {
			marker1.setText(markers[1]);
		} catch (Exception e) {}
		try {
			marker2.setText(markers[2]);
		} catch (Exception e) {}
		try {
			marker3.setText(markers[3]);
		} catch (Exception e) {}
		try {
			marker4.setText(markers[4]);
		} catch (Exception e) {}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// NOP

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// NOP

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Always yields five comma-separated slots; a field that is empty or not an integer leaves
		// its slot empty. Example: "10", "", "x", "030", "40" gives "10,,,30,40".
		StringBuilder resultBuilder = new StringBuilder();
		try {
			resultBuilder.append(Integer.parseInt(marker0.getText().toString()));
		} catch (Exception e) {}
		resultBuilder.append(",");
		try {
			resultBuilder.append(Integer.parseInt(marker1.getText().toString()));
		} catch (Exception e) {}
		resultBuilder.append(",");
		try {	
			resultBuilder.append(Integer.parseInt(marker2.getText().toString()));
		} catch (Exception e) {}
		resultBuilder.append(",");
		try {
			resultBuilder.append(Integer.parseInt(marker3.getText().toString()));
		} catch (Exception e) {}
		resultBuilder.append(",");
		try {
			resultBuilder.append(Integer.parseInt(marker4.getText().toString()));
		} catch (Exception e) {}
		
		final String markerString = resultBuilder.toString();
		// Posted so the ruler update runs after the current text-change callback has returned.
		handler.post(new Runnable() {
			public void run() {
				onMarkerChanged(markerString);
			}
		});
	}

}
