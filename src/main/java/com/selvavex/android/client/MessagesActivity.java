/*
 * Shows the message list held by the MessageFragment and keeps it current. MessageService is
 * started on creation. While the activity is resumed, a local receiver listens for the
 * messages-sync "RUNNING" broadcast. Unregistering it in onPause keeps registration paired with
 * the visible lifecycle. Menu items go home, open help, or broadcast a sync request.
 * performUpdates reloads the fragment's loader. The high-priority checkbox adds or removes a
 * filter on that fragment.
 */
package com.selvavex.android.client;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.selvavex.android.MessageFilter;
import com.selvavex.android.fragments.MessageFragment;
import com.selvavex.android.receivers.SyncReceiver;
import com.selvavex.android.services.MessageService;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MessagesActivity extends SelvavexBaseActivity {
	
    @ViewById(R.id.MESSAGE_FILTER_high_priority)
    CheckBox FILTER_high_priority;
	
	/**
	 * One receiver instance is registered in onResume and unregistered in onPause, so both calls
	 * must use this same object.
	 */
	private SyncingReceiver syncReceiver = new SyncingReceiver();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "Messages", true);
        setContentView(R.layout.messages);
        
    	// Insure the message service is running
    	getApplicationContext().startService(
    			new Intent(getApplicationContext(), MessageService.class));        
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // LocalBroadcastManager delivers only in-process broadcasts sent through it, not
        // system-wide ones.
        LocalBroadcastManager.getInstance(this).registerReceiver(
        		syncReceiver, new IntentFilter("com.selvavex.android.sync.messages.RUNNING"));    	
    }
    
    @Override
    public void onPause() {
        super.onPause();
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }
    
	/**
	 * Creates the option menu for the message list.
	 * To refresh the Menu, this method will get called, if you call {@link android.app.Activity#invalidateOptionsMenu} 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msg_sync_options, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		boolean handled=true;
		
	    switch (item.getItemId()) {
        	case android.R.id.home:
        		// Let's go home and clear away the top of the stack
        		Intent homeIntent = new Intent(this,MySelvavex.class);
        		// CLEAR_TOP reuses an existing MySelvavex in the task and removes the activities
        		// above it, rather than stacking a new copy.
        		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(homeIntent);
        		break;
	    	// Show the help for messages
    		case R.id.help_menu_main :
    			Intent intent = new Intent(this, HelpActivity_.class);
    			intent.putExtra("help_topic", R.string.help_topic_messages);
    			startActivity(intent);
    			break;
	    	// Request sync
    		case R.id.msg_sync:
				// Broadcast a sync request
				Intent syncIntent = new Intent("com.selvavex.android.SYNC_MESSAGES",null,getApplicationContext(),SyncReceiver.class);
				sendBroadcast(syncIntent);
    			break;
	    	default :
	    		handled = super.onOptionsItemSelected(item);
    	}
	    	
	    return handled;
	}
	
	/**
	 * Performs a loader reset.
	 */
	@Override
	protected void performUpdates() {
		// Hides the indeterminate progress spinner before the list is reloaded.
		setSupportProgressBarIndeterminateVisibility(false);
		MessageFragment mf = (MessageFragment)getSupportFragmentManager().findFragmentById(R.id.messageList);
		// Restarting loader 0 with the fragment as callbacks discards the old result and
		// re-queries, so new or filtered messages appear.
		mf.getLoaderManager().restartLoader(0, null, mf);
	}

	/**
	 * Presumably referenced from the layout's onClick attribute, so it must stay public and take a
	 * single View.
	 */
	public void onCheckboxClicked(View view) {
	    MessageFragment mf = (MessageFragment)getSupportFragmentManager().findFragmentById(R.id.messageList);
		boolean checked = ((CheckBox) view).isChecked();
	    switch(view.getId()) {
	    	case R.id.MESSAGE_FILTER_high_priority:
	    		// Checking adds the high-priority filter and unchecking removes it, so the
	    		// fragment's filter set follows the checkbox state.
	    		if (checked)
	    			mf.addFilter(MessageFilter.IS_HIGH_PRIORITY);
	    		else
	    			mf.removeFilter(MessageFilter.IS_HIGH_PRIORITY);	    			
	        	break;	    
	        default:
	        	break;
	    }
	}

}
