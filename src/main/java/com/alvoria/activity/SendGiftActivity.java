/*
 * Lets the user pick one gift from a horizontal gallery, add a message and a quiet-send option,
 * and send it to the friend named in the launching intent's extras. A tap on the send button
 * starts a SendGiftTask and shows a cancelable progress dialog. The task hands the recipient,
 * smid, message, checkbox state and chosen gift id to the shared SendGiftEngine. Its integer
 * result decides whether the page reports success and closes, shows a failure alert, or just
 * finishes. A content observer and handler close the page on logout or a security error, and
 * onDestroy undoes the registration and any running send.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.db.UserContentObserver;
import com.alvoria.engine.KXEngine;
import com.alvoria.engine.SecurityErrorException;
import com.alvoria.engine.SendGiftEngine;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.util.DialogUtil;
import com.alvoria.util.HttpUtil;

public class SendGiftActivity extends Activity{
	
	private static final String TAG = "SendGiftActivity";
	private Gallery gallery;
	private EditText replyComment;
	private CheckBox sendStyle;
	private  Button sendGift;
	/**
	 * giftType and myPosition are never used for sending; they are only echoed back to the caller
	 * in the result intent after a successful send.
	 */
	private String giftType = "0";
	private String mFname = "";
	private String mFuid = "";
	private String myPosition = "0";
	private String smid = "0";
	private UserContentObserver mContentObserver = null;
	/**
	 * Defaults to 2, the id of the first gallery entry, so a send without any gallery click sends
	 * that gift.
	 */
	int giftId = 2;
	ProgressDialog m_ProgressDialog;
	SendGiftTask sendGiftTask; 
	/**
	 * Set by cancelSend so that a result arriving after the user dismissed the dialog shows no
	 * toast or alert.
	 */
	boolean bIsCanceled = false;
	private SendGiftEngine sendGiftEngine = SendGiftEngine.getInstance();
	
	// Gift ids, in the same order as the gallery images
	private String [] mGiftType = {
		 "2", 
		 "316",
		 "10",
		 "6",
		 "5",
		 "266",
		 "365", 
		 "317", 
		 "3",
		 "1",
		 "9",
		 "4",
		 "430"
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 添加这个窗口属性要放在SetContentView之前
		setContentView(R.layout.sendgift_activity);
		
		User.getInstance().loadDataIfEmpty(getApplicationContext());
		Uri uri = Uri.parse("content://com.alvoria.provider/user");
    	// The observer reports to handler, which finishes this page on logout; the registration is
    	// undone in onDestroy.
    	mContentObserver = new UserContentObserver(handler);
		getContentResolver().registerContentObserver(uri, false, mContentObserver);
		
		// Each extra is optional; a missing one keeps the field's default, such as an empty fname
		// or smid "0".
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			String tmp = bundle.getString("fname");
			if(tmp != null){
				mFname = tmp;
			}
			tmp = bundle.getString("fuid");
			if(tmp != null){
				mFuid = tmp;
			}
			tmp = bundle.getString("giftType");
			if(tmp != null){
				giftType = tmp;
			}
			tmp = bundle.getString("position");
			if(tmp != null){
				myPosition = tmp;
			}
			tmp = bundle.getString("smid");
			if(tmp != null){
				smid = tmp;
			}
		}
		
		// Must run after the extras are read, because the title shows mFname.
		setTitleBar();
		
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImageAdapter(this));
		
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
	        	// A gallery position indexes mGiftType directly; both arrays hold 13 entries, so
	        	// clicking position 2 parses "10" and sets giftId to 10.
	        	giftId = Integer.parseInt(mGiftType[position]);
	        }  
	    });
		
		replyComment = ((EditText) this.findViewById(R.id.recipocalgift_activity_etcontent));
		sendStyle = (CheckBox) this.findViewById(R.id.sendStyle);
		sendGift = (Button) this.findViewById(R.id.sendGift);
		sendGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(HttpUtil.checkNetworkAndHint(getApplicationContext()) >= 0) {
					// A new task starts only when none exists or the last one was cancelled or
					// finished, so repeated taps during a send do not start a second request;
					// bIsCanceled is reset for the new run.
					if(sendGiftTask == null || sendGiftTask.isCancelled() 
							|| sendGiftTask.getStatus() == AsyncTask.Status.FINISHED) {
						sendGiftTask = new SendGiftTask();
						bIsCanceled = false;
						sendGiftTask.execute();
						showProgressDialog();
					}
				}
			}
		});
	}
	
	/**
	 * Built as a field, so it exists before onCreate hands it to the observer; logout and
	 * security-error messages both close the page, other codes are ignored.
	 */
	private Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
        		case UserContentObserver.MSG_USER_LOGOUT:
        			finish();
        			break;
        		case KXEngine.MSG_SECURITY_ERROR:
        			finish();
        			break;
	        	default:
	        		break;
        	}
        }
    };
    
    private void showProgressDialog() {
		m_ProgressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.send_gift_proccessing), true, true, 
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface iDlg) {
						cancelSend();
					}
				});
	}
	
	/**
	 * Stops both the engine's request and the task; a task cancelled this way does not reach
	 * onPostExecute, and nulling it lets the next click start a fresh one.
	 */
	private void cancelSend() {
		if(sendGiftTask != null) {
			bIsCanceled = true;
			sendGiftEngine.cancel();
			sendGiftTask.cancel(true);
			sendGiftTask = null;
		}
	}
    
	protected void setTitleBar()
	{
		Button button = (Button) findViewById(R.id.kaixin_title_bar_left_button);
		button.setVisibility(View.GONE);
		
		Button rightButton = (Button) findViewById(R.id.kaixin_title_bar_right_button);
    	rightButton.setBackgroundResource(R.drawable.title_close_button);
    	rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentPageClose();
			}
		});
    	
		ImageView imageView = (ImageView) findViewById(R.id.kaixin_title_bar_center_icon);
		imageView.setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.kaixin_title_bar_center_text);
		String fname = mFname;
		// Names longer than three characters are cut for the title bar, e.g. "abcdef" becomes
		// "abc...".
		if(mFname.length() > 3){
			fname = mFname.substring(0, 3) + "...";
		}
		textView.setText(getResources().getString(R.string.recipocalgift_title) + fname);
		textView.setVisibility(View.VISIBLE);
		
		button.setText(getResources().getString(R.string.back));
	}
	
	
	@Override
	protected void onDestroy() {
		// A send still running when the page is destroyed is cancelled in both the task and the
		// engine, as cancelSend does.
		if (sendGiftTask != null && sendGiftTask.getStatus() != AsyncTask.Status.FINISHED) {
    		sendGiftTask.cancel(true);
    		SendGiftEngine.getInstance().cancel();
    	}
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onDestroy();
	}

	
	private class SendGiftTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
			Integer result = null;
			try {
				String message = replyComment.getText().toString();
				boolean isQuiet = sendStyle.isChecked();
				// If the engine throws SecurityErrorException, result stays null.
				result = sendGiftEngine.sendGift(getApplicationContext(), mFuid, smid, message, isQuiet, giftId);
			} catch (SecurityErrorException e) {
			
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Context context = getApplicationContext();
			// A null result, from the exception above or from the engine, dismisses the dialog and
			// finishes the activity without any message.
			if (result == null) {
				if (null != m_ProgressDialog) {
					m_ProgressDialog.dismiss();
				}
				SendGiftActivity.this.finish();
			} else {
				try {
					if (null != m_ProgressDialog) {
						m_ProgressDialog.dismiss();
					}
					// Skipped when the user cancelled, so only the dialog is dismissed.
					if(!bIsCanceled){
						if(Setting.getInstance().isDebug()){
							Log.i("result.intValue()", "result.intValue()=" + result.intValue());
						}
						// 1 means sent: the caller gets RESULT_OK with giftType and position
						// unchanged from the launch extras; -6 gets its own failure text and any
						// other code gets the generic one.
						if (result.intValue() == 1) {
							Intent data = new Intent();
	        				data.putExtra("giftType", giftType);        				
	        				data.putExtra("position", myPosition);
	        				setResult(RESULT_OK, data);
							Toast.makeText(context, context.getResources().getString(R.string.send_gift_success), Toast.LENGTH_SHORT).show();
							// Only a sent gift closes the page; after a failure the alert stays.
							currentPageClose();
						} else if(result.intValue() == -6){
		        			DialogUtil.showKXAlertDialog(SendGiftActivity.this, context.getResources().getString(R.string.send_gift_fail_for_mangtimes), null);
		        		} else {
							DialogUtil.showKXAlertDialog(SendGiftActivity.this, context.getResources().getString(R.string.send_gift_fail), null);
		        		}
					}
				}catch (Exception e) {
					// Any exception while showing the result is only logged, so the page stays
					// open.
					Log.e(TAG, "onPostExecute", e);
				}
			}
		}
	}
	
	/**
	 * Supplies one ImageView per drawable in mImageIds, in the same order as mGiftType, so a
	 * gallery position picks both the picture and the gift id.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		
		private Integer[] mImageIds = {
			R.drawable.gift_birthday_cake,
			R.drawable.gift_help_sugar,
			R.drawable.gift_hold_pillow,
			R.drawable.gift_champagne,
			R.drawable.gift_teddy_bear,
			R.drawable.gift_love_pillow,
			R.drawable.gift_golden_apple,
			R.drawable.gift_lucky_angle,
			R.drawable.gift_diamond,
			R.drawable.gift_rose,
			R.drawable.gift_pink_underware,
			R.drawable.gift_golden_pillow,
			R.drawable.gift_red_bag,
		};

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mImageIds.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			if(Setting.getInstance().isDebug()){
				Log.d(TAG, "getView with [position]=" + position);
			}
	        

			// A recycled view is reused; a new ImageView is built only when none is passed in.
			if (convertView == null){
				convertView = new ImageView(mContext);
			}
			
			if (convertView instanceof ImageView) 
			{
				((ImageView) convertView).setImageResource(mImageIds[position]);
				((ImageView) convertView).setAdjustViewBounds(true);
				((ImageView) convertView).setLayoutParams(new Gallery.LayoutParams(
		                    Gallery.LayoutParams.WRAP_CONTENT,            
		                    Gallery.LayoutParams.WRAP_CONTENT      
		              ));

				((ImageView) convertView)
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.select_gift));
					
			}
			return convertView;
		}
	}
	
	private void currentPageClose(){
		// 由intent单独打开时（不在主界面的右边）关闭自己
		if (getParent() == null) {
			finish();
			return;
		}
		// Inside a parent activity, closing is left to the MainActivity singleton rather than
		// finishing this page directly.
		MainActivity.getInstance().closeThirdActivity(true);
	}
}
