/*
 * Shows one mission and lets the user delete it. The mission id is the last path segment of the
 * intent's data URI, and both the query in onCreate and the delete use it as the _ID. A found row
 * becomes a mission object that binds itself into the root view. Every pause notifies observers of
 * the missions URI.
 */
package com.garnolio.pndplus3.mission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.garnolio.pndplus3.R;
import com.garnolio.pndplus3.clawer.DataProvider;
import com.garnolio.pndplus3.mission.nodes.AbsMission;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView (R.layout.dialog_mission_detail)
public class MissionDetail extends RoboActivity{
	
	// ui
	@InjectView (R.id.root) View root;
	@InjectView (R.id.delete_btn) Button delete_btn;
	@InjectView (R.id.close_btn) Button close_btn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// retrieve mission data
		Cursor cursor = getContentResolver().query(DataProvider.MISSIONS_CONTENT_URI, 
				null, 
				String.format("%s=?", BaseColumns._ID), 
				new String[] {getIntent().getData().getLastPathSegment()}, 
				null);
		if(cursor != null){
			// only one mission
			if(cursor.getCount() == 1 && cursor.moveToFirst()){
				// construct mission object and bind mission detail view
				try {
					AbsMission mission = AbsMission.getInstanceByCursor(cursor);
					mission.bindDetailView(root);
				} catch (Exception e) {
					// A failure while building or binding the mission is only printed, so the
					// screen still opens with the unbound layout.
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		
		delete_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(MissionDetail.this)
				.setMessage(R.string.mission_confirm_delete_dialog)
				.setPositiveButton(R.string.mission_confirm_delete_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms. It deletes by the same id that
						// onCreate read from the intent.
						int affected_rows = 
								getContentResolver().delete(
										DataProvider.MISSIONS_CONTENT_URI, 
										String.format("%s=?", BaseColumns._ID), 
										new String[] {getIntent().getData().getLastPathSegment()});
						// Zero affected rows means no toast and no finish, so the activity stays
						// open after the dialog closes.
						if(affected_rows > 0){
							Toast.makeText(MissionDetail.this, R.string.mission_confirm_delete_commit, Toast.LENGTH_SHORT).show();
							MissionDetail.this.getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
							finish();
						}
					}
				})
				.setNegativeButton(R.string.mission_confirm_delete_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});
		
		close_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The change is posted on every pause, whether or not anything was deleted, so observers
		// of the missions URI always hear of it after this screen.
		getContentResolver().notifyChange(DataProvider.MISSIONS_CONTENT_URI, null);
	}

}
