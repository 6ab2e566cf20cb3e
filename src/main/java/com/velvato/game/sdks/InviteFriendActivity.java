package com.velvato.game.sdks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.facebook.share.widget.GameRequestDialog;
import com.velvato.game.GameActivity;
import com.velvato.game.Utils;
import com.prilarel.infinity999sdk.FacebookFriendManager;
import com.prilarel.infinity999sdk.FacebookFriendModel;
import com.prilarel.infinity999sdk.Model.FBFriendData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.melrilin.game.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists invitable Facebook friends, lets the player pick some and sends them a game request. Names
 * invited successfully are kept in the "data" SharedPreferences under the key passed in the
 * intent.
 */
public class InviteFriendActivity extends Activity {
	// ---------------- Constant Area ----------------
	public static String KEY_FACEBOOK_INVITE_TITLE = "key_facebook_invite_title";
	public static String KEY_FACEBOOK_INVITE_MESSAGE ="key_facebook_invite_message";
	public static String KEY_FACEBOOK_HAS_INVITE ="key_facebook_has_invite";
	// ---------------- Object Area ----------------
	private FacebookFriendManager fb_friend_manager;
	private ProgressDialog progress_dialog;
	
	private LazyAdapter myAdapter;

	// ---------------- UI Area ----------------
	private ListView friendListView;
	private CheckBox  chkSelectAll;
	private Button    inviteNum;
	// ---------------- Define Area ----------------
	private String inviteTitle;
	private String inviteMessage;
	private String keyHasInvite;
	private String TAG = "Unity";
	private String regularEx = "###";

	// ---------------- Data Area ----------------
	private List<String> hasInviteUsers=new  ArrayList<String>();
	private Boolean can_invite;
	private ArrayList<FBFriendData> friendList;
	private ArrayList<String> tempInvites=new ArrayList<String>();
	// ---------------- Method Area ----------------
	
	private List<String> getHasInvite(){
		List<String> result =new ArrayList<String>();
		SharedPreferences preferences = GameActivity.This.getSharedPreferences("data", Context.MODE_PRIVATE);
		String data = preferences.getString(keyHasInvite, "");
		if(!data.equals("")){
			
			String arrStr[] = data.split(regularEx);
			for(String t : arrStr) {
				result.add(t);
			}
		}
		Log.e(TAG, "getHasInvite:"+data); 
		return result;
	}
	//记录已邀请好友
	private void addHasInvite(List<String> users){
		hasInviteUsers= getHasInvite();
		String data = "";
		for(int i=0;i<users.size();i++)
		{
			if(!CheckContain(hasInviteUsers, users.get(i)))
			{
				try
				{
					hasInviteUsers.add(users.get(i));
				}catch(Exception e)
				{
					  Log.e(TAG, "add Exception:"+users.get(i)+","+e.getMessage());
				}
			}
		}
		for(int i=0;i<hasInviteUsers.size();i++)
		{
			if(i==0)
				data+=hasInviteUsers.get(i);
			else
				data+=regularEx+hasInviteUsers.get(i);
		}
		Log.e(TAG, "addHasInvite:"+data); 
		SharedPreferences sp=GameActivity.This.getSharedPreferences("data", Context.MODE_PRIVATE); 
		SharedPreferences.Editor et= sp.edit(); 
		et.putString(keyHasInvite,data); 
		// commit writes synchronously, so the list is stored before this returns.
		et.commit();
	}
	/**
	 * Linear, exact equals() match, case-sensitive.
	 */
	private boolean CheckContain(List<String> list,String item){
		for(int i=0;i<list.size();i++)
		{
			if(list.get(i).equals(item)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);

		// receiver key, title and message from bundle
		Bundle bundle = getIntent().getExtras();
		inviteTitle   = bundle.getString(KEY_FACEBOOK_INVITE_TITLE);
		inviteMessage = bundle.getString(KEY_FACEBOOK_INVITE_MESSAGE);
		keyHasInvite=bundle.getString(KEY_FACEBOOK_HAS_INVITE);
		Log.e(TAG, "fb_key:"+keyHasInvite); 
		// Loaded here so the select-all listener can skip friends already invited.
		hasInviteUsers=getHasInvite(); 

		this.fb_friend_manager = new FacebookFriendManager(this);

		// ImageLoader must be initialised before LazyAdapter calls displayImage.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		
		this.friendListView = (ListView) findViewById(R.id.friendListView);
		this.friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Redraws rows so LazyAdapter repaints backgrounds to match the new check state.
				myAdapter.notifyDataSetChanged();
			}
		});

		// refreshGUI reads can_invite and friendListView, so both must be set first.
		this.can_invite = true;
		refreshGUI();
		// The dialog stays up until the refresh task's onPostExecute dismisses it.
		showLoading();
		
		this.chkSelectAll = (CheckBox) findViewById(R.id.friendSelectAll);
		this.chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// No list is shown when the friend request was cancelled or failed without one.
				if(friendListView.getAdapter() == null){
					return;
				}
				// Ticks or unticks at most 10 friends not yet invited. Invited names are skipped
				// and not counted, so the 10 limit counts uninvited rows only.
				int count=0;
				// friendList and the adapter share the same list, so index i means the same friend
				// in both.
				for(int i=0; i<friendListView.getAdapter().getCount(); i++)
				{
					
					FBFriendData item=friendList.get(i);
					if(!CheckContain(hasInviteUsers, item.name)){
						count++;
						
						friendListView.setItemChecked(i, isChecked);
					}
					if(count>=10)
					{
						break;
					}
				}
				
			}
		});
		Button inviteSelectedFriendButton = (Button) findViewById(R.id.inviteSelectedFriendButton);

		inviteSelectedFriendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				// Get Selected friend token then invite. 
				SparseBooleanArray checked =   friendListView.getCheckedItemPositions();
				// The array can hold false entries for unticked rows; only true ones are invited.
				if(checked != null && checked.size()>0){

					ArrayList<String> invite_token_array= new ArrayList<String>();
					// Names are staged here and stored only after the request succeeds.
					tempInvites.clear();
					for(int i=0; i<checked.size(); i++) {

						int position = checked.keyAt(i);
						if(checked.valueAt(i)){

							FBFriendData item = friendList.get(position);
							String token = item.inviteToken;
							invite_token_array.add(token);
							tempInvites.add(item.name);
						} 
					}
					// Invite friend API start 
					fb_friend_manager.inviteFriend(inviteTitle, inviteMessage, invite_token_array, new FacebookFriendModel.OnInfinity999InviteFriendListener() {

						@Override
						public void onInviteFriendSuccess(GameRequestDialog.Result data) {
							List<String> users = data.getRequestRecipients();
							Utils.showTip("Invite Success!");
							// Names are stored only when the recipient count equals the selection
							// count; on any mismatch nothing is recorded.
							if(users.size()==tempInvites.size()){
							addHasInvite(tempInvites);
							}
							//清理复选框
							for(int i=0; i<friendListView.getAdapter().getCount(); i++)
							{
								friendListView.setItemChecked(i, false);
							}
							chkSelectAll.setChecked(false);
							((GameSDKInfinity999)GameSDKManager.initInstance()).sendInviteResult(users);
						}

						@Override
						public void onInviteFriendFailure(Exception exception) {
							Log.e(TAG, "Facebook Invite Friend Failure : "+exception.getLocalizedMessage());
						}

						@Override
						public void onInviteFriendCancel() {
							Log.e(TAG, "Facebook Invite Friend Cancelled");
						}
					});
				}else{
					new AlertDialog.Builder(InviteFriendActivity.this)
					.setTitle("Require friend data")
					.setMessage("Please selected at least one friend to invite")
					.setPositiveButton("Done", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.setCancelable(false).show();
				}
			}
		});
		
		// check friend list
		int delay_time = 500;
		// The friend list is requested 500 ms after onCreate, not straight away.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run(){
				Log.e(TAG, "getInvitableFriendList"); 
				fb_friend_manager.getInvitableFriendList(new FacebookFriendModel.OnInfinity999GetInvitableFacebookFriendListener() {

					@Override
					public void onRequestInvitableFriendSuccess(ArrayList<FBFriendData> data) {
						Log.e(TAG, "Facebook Get Invitable Friend Success with Count : "+data.size());
						friendList = data;
						RefreshFriendListViewAsyncTask refresh_list_task = new RefreshFriendListViewAsyncTask(data, friendListView);
						refresh_list_task.execute("");
					}

					@Override
					public void onRequestInvitableFriendFailure(ArrayList<FBFriendData> data, Exception exception) {
						Log.e(TAG, "Facebook Get Invitable Friend Failure with Error : "+exception.getLocalizedMessage());
						friendList = data;
						RefreshFriendListViewAsyncTask refresh_list_task = new RefreshFriendListViewAsyncTask(data, friendListView);
						refresh_list_task.execute("");
					}

					@Override
					public void onRequestInvitableFriendCancel(){
						Log.e(TAG, "Facebook Get Invitable Friend Cancel");
						// A null list only hides the dialog. No adapter is set, so the list stays
						// empty.
						RefreshFriendListViewAsyncTask refresh_list_task = new RefreshFriendListViewAsyncTask(null, friendListView);
						refresh_list_task.execute("");
					}
				});	
			}
		}, delay_time);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results on to the manager so the Facebook dialogs reach their callbacks.
		fb_friend_manager.onActivityResult(requestCode, resultCode, data);
	}
	
	// ---------------- Element Method Area ----------------
	private class RefreshFriendListViewAsyncTask extends AsyncTask<String, Integer, Long> {

		ArrayList<FBFriendData> data;
		ListView friendListView;

		public RefreshFriendListViewAsyncTask(ArrayList<FBFriendData> result, ListView friendListView){
			this.data = result;
			this.friendListView = friendListView;
		}

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Long doInBackground(String... message) {
			return 0L;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {

		}
		@Override
		protected void onPostExecute(Long result) {
			// hide the loading dialog and show the fetched friends
			hideLoading();
			if(this.data != null){
				myAdapter = new LazyAdapter(InviteFriendActivity.this, data);
				friendListView.setAdapter(myAdapter);
			}
		}
	}

	private void showLoading(){
		// Indeterminate and not cancelable, so the player cannot dismiss it while loading.
		this.progress_dialog = ProgressDialog.show(this, "Please wait", "Now Loading...", true, false);
	}
	private void hideLoading(){
		this.progress_dialog.dismiss();
	}

	private void refreshGUI(){
		// Multiple-choice mode is what makes getCheckedItemPositions track ticked rows.
		if(this.can_invite){
			this.friendListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}else{
			this.friendListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}
	}
}
