/*
 * Hosts six message tabs in one screen, each running an embedded list activity, and keeps a count
 * badge on every tab indicator. onCreate registers one handler with MessageCenterModel and
 * MessageHandlerHolder, builds the tabs, fills the badges and selects the first tab; onDestroy
 * unregisters the handler from both. A MSG_NOTICE_CHANGED message refreshes all badges from the
 * model's counts. Switching tabs restyles every indicator by its position and selection and calls
 * the model's noticeAll. Back is passed to the parent activity when one exists.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvoria.model.MessageCenterModel;
import com.alvoria.model.Setting;
import com.alvoria.util.InitTabHostUtil;

/**
 * 类名称: MessageCenterActivity
 * 功能说明: 好友私信[短信、未读评论] 主列表界面 
 */
public class MessageCenterActivity extends ActivityGroup {

	private static String TAG = "MessageCenterActivity";
	private TabHost tabHost;
	/**
	 * Indicator views built in initTabHost; each holds the title text view that onTabChanged
	 * restyles and the messageLabel button that updateBtnTips uses as a badge.
	 */
	private View vShortMessage,vSystemMessage,vComment,vReplyComment,vMessage,vReplyMessage;
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center_activity);
		
		// The same handler is registered with both the model and the holder, so a 333 message from
		// either refreshes the badges. onDestroy takes it out of both.
		MessageCenterModel.getInstance().registerNoticeHandler(handler);
		MessageHandlerHolder.getInstance().addHandler(handler);
		
		tabHost = (TabHost) findViewById(R.id.message_center_navigation_tabhost); 
		// Tabs whose content is an Intent need setup with the local activity manager before any
		// addTab, or TabHost throws.
		tabHost.setup(getLocalActivityManager()); 

		initTabHost();
		
		// Must follow initTabHost, since updateBtnTips reads tab widget children 0 to 5, which
		// exist only once the tabs are added.
		updateBtnTips();
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Style 0 goes to the first tab, 2 to the last and 1 to the rest, matching
				// initTabHost; with six tabs and tab 2 current, child 2 gets style 1 selected and
				// child 5 gets style 2 unselected.
				int curr = tabHost.getCurrentTab();
				int count = tabHost.getTabWidget().getChildCount();
				for (int i = 0; i < count; i++) {
					TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
							.findViewById(R.id.title);
					if (i == 0) {
						InitTabHostUtil.getInstance().setBackgroundImage(MessageCenterActivity.this,
								tabHost, tv, curr, 0,
								curr == i ? true : false);
					} else if (i == count - 1) {
						InitTabHostUtil.getInstance().setBackgroundImage(MessageCenterActivity.this,
								tabHost, tv, curr, 2,
								curr == i ? true : false);
					} else {
						InitTabHostUtil.getInstance().setBackgroundImage(MessageCenterActivity.this,
								tabHost, tv, curr, 1,
								curr == i ? true : false);
					}
				}
				
				MessageCenterModel.getInstance().noticeAll();
			}
		});
		
	}
	
	@Override
	protected void onDestroy() {
		// Removing the handler from both registries keeps them from reaching this destroyed
		// activity through it.
		MessageCenterModel.getInstance().unRegisterNoticeHandler(handler);
		MessageHandlerHolder.getInstance().removeHandler(handler);
		super.onDestroy();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Other message codes are ignored.
			switch (msg.what) {
			case MessageCenterModel.MSG_NOTICE_CHANGED: // 有新消息到达
				updateBtnTips();
				break;
			}
		}
	};
	
	private void initTabHost(){
		
		String short_message = getResources().getString(R.string.message_center_short_message);
		String system_message = getResources().getString(R.string.message_center_system_message);
		String comment = getResources().getString(R.string.message_center_comment);
		
		String reply_comment = getResources().getString(R.string.message_center_reply_comment);
		String message = getResources().getString(R.string.message_center_received_user_comment);
		String reply_message = getResources().getString(R.string.message_center_sent_user_comment);
		// The last argument is the tab's position style: 0 for the first tab, 1 for middle ones, 2
		// for the last.
		vShortMessage = InitTabHostUtil.getInstance().getIndicatorView(this, short_message, 0);
		vSystemMessage = InitTabHostUtil.getInstance().getIndicatorView(this, system_message, 1);
		vComment = InitTabHostUtil.getInstance().getIndicatorView(this, comment, 1);
		vReplyComment = InitTabHostUtil.getInstance().getIndicatorView(this, reply_comment, 1);
		vMessage = InitTabHostUtil.getInstance().getIndicatorView(this, message, 1);
		vReplyMessage =  InitTabHostUtil.getInstance().getIndicatorView(this, reply_message, 2);	
		
		Intent messageListIntent = new Intent(this, MessageListActivity.class);
		// The order of addTab fixes the child indices updateBtnTips reads: 0 short messages, 1
		// system, 2 comments, 3 reply comments, 4 received and 5 sent user comments.
		tabHost.addTab(tabHost.newTabSpec("MessageListActivity")
				.setIndicator(vShortMessage)
				.setContent(messageListIntent));
		
		Intent systemMessageIntent = new Intent(this, SystemMessageListActivity.class);
		tabHost.addTab(tabHost.newTabSpec("SystemMessageListActivity")
				.setIndicator(vSystemMessage)
				.setContent(systemMessageIntent));
		
		Intent commentIntent = new Intent(this, CommentListActivity.class);
		// CommentListActivity serves two tabs and MODE 0 or 1 tells them apart; the two user
		// comment tabs do the same.
		commentIntent.putExtra("MODE", 0);
		tabHost.addTab(tabHost.newTabSpec("CommentListActivity")
				.setIndicator(vComment)
				.setContent(commentIntent));
		
		Intent replyCommentIntent = new Intent(this, CommentListActivity.class);
		replyCommentIntent.putExtra("MODE", 1);
		tabHost.addTab(tabHost.newTabSpec("ReplyCommentListActivity")
				.setIndicator(vReplyComment)
				.setContent(replyCommentIntent));

		Intent userCommentIntent = new Intent(this, UserCommentListActivity.class);
		userCommentIntent.putExtra("MODE", 0);
		tabHost.addTab(tabHost.newTabSpec("UserCommentListActivity")
				.setIndicator(vMessage)
				.setContent(userCommentIntent));

		Intent replyUserCommentIntent = new Intent(this, UserCommentListActivity.class);
		replyUserCommentIntent.putExtra("MODE", 1);
		tabHost.addTab(tabHost.newTabSpec("ReplyUserCommentListActivity")
				.setIndicator(vReplyMessage)
				.setContent(replyUserCommentIntent));
		
	}
	
	/**
	 * Notice types map to tabs as 1 to 0, 4 to 1, 3 to 2, 6 to 3, 2 to 4 and 5 to 5. A count above
	 * zero is shown as text, so 3 gives a visible badge reading 3; zero or less hides the badge.
	 */
	private void updateBtnTips(){
		MessageCenterModel mc = MessageCenterModel.getInstance();
		int cnt = mc.getNoticeCnt(1);
		Button tipbtn = (Button) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
		
		cnt = mc.getNoticeCnt(4);
		tipbtn = (Button) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
		
		cnt = mc.getNoticeCnt(3);
		tipbtn = (Button) tabHost.getTabWidget().getChildAt(2).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
		
		cnt = mc.getNoticeCnt(6);
		tipbtn = (Button) tabHost.getTabWidget().getChildAt(3).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
		
		cnt = mc.getNoticeCnt(2);
		tipbtn = (Button) tabHost.getTabWidget().getChildAt(4).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
		
		cnt = mc.getNoticeCnt(5);
		tipbtn = (Button) tabHost.getTabWidget().getChildAt(5).findViewById(R.id.messageLabel);
		if (cnt > 0) {
			tipbtn.setText(String.valueOf(cnt));
			tipbtn.setVisibility(View.VISIBLE);
		} else {
			tipbtn.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to true, so any key other than Back is consumed here.
		boolean handled = true;
		Activity parent = getParent();
		// Only logs in debug mode and does not change the result.
		if(Setting.getInstance().isDebug())
		{
			Log.i(TAG, "now is running " + TAG + " onKeyDown");
			if(parent!=null)
			{
				if (keyCode==KeyEvent.KEYCODE_BACK) {
				    Log.i(TAG, "KeyEvent is KEYCODE_BACK,parent is not null,parent name is " + parent.getClass().getName());
				}
				else if(keyCode==KeyEvent.KEYCODE_MENU){
					Log.i(TAG, "KeyEvent is KEYCODE_MENU,parent is not null,parent name is " + parent.getClass().getName());
				}
			}
			else
			{
				if (keyCode==KeyEvent.KEYCODE_BACK) {
				    Log.i(TAG, "KeyEvent is KEYCODE_BACK,parent is null");
				}
				else if(keyCode==KeyEvent.KEYCODE_MENU){
					Log.i(TAG, "KeyEvent is KEYCODE_MENU,parent is null");
				}
			}
		}
		
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// Back is forwarded to the parent; with no parent, false lets default back handling
			// run.
			if (parent != null) {
				parent.onKeyDown(keyCode, event);
			} else {
				handled = false;
			}
		}
		return handled;
	}
	
}
