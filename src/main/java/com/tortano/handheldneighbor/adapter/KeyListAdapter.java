/*
 * Feeds a list of door keys from two lists that run side by side: mdKeys holds the SDK key objects
 * and virtualKeys the app's stored keys, and both are read at the same position. Each row shows
 * the key name, its community and either a date or the time left, and is disabled once its
 * deadline has passed. The row button opens a popup below or above the icon, depending on the
 * space left on screen, with rename and share actions. Share opens three pickers for day, hour and
 * minute, where the days are limited by the key's deadline, and builds a yyyyMMddHHmmss time for
 * HttpApi.shareToWechat. Rename calls HttpApi.modifyKeyName. Both results return through handler,
 * which sends the WeChat message or reloads the keys from the database.
 */
package com.tortano.handheldneighbor.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.ui.MainActivity;
import com.tortano.handheldneighbor.utils.DialogUtils;
import com.tortano.handheldneighbor.utils.ImageUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.NumberPickerUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.ex.DbException;

public class KeyListAdapter extends BaseAdapter {
	/**
	 * Must match virtualKeys in length and order, because getView reads both lists at the same
	 * position.
	 */
	public ArrayList<MDVirtualKey> mdKeys;
	Activity activity;
	/**
	 * Bound each time the share dialog opens. The value listener resizes hourPicker when the day
	 * changes.
	 */
	private NumberPicker dayPicker, hourPicker, minutePicker;
	
	private String[] dayOptions;
	private String[] hourOptions;
	private String[] remainingHourOptions;
	private String[] minuteOptions;
	/**
	 * Picker positions as indices into the option arrays. They are reset to 0 on each share
	 * dialog, matching the pickers' start values.
	 */
	private int selectedDayIndex=0, selectedHourIndex=0, selectedMinuteIndex=0;
	
	public KeyListAdapter(ArrayList<MDVirtualKey> mdKeys, Activity activity) {
		this.mdKeys = mdKeys;
		this.activity = activity;
		// Only a MainActivity host supplies keys. Otherwise virtualKeys stays null, and getCount
		// returns 0.
		if (activity instanceof MainActivity) {
			virtualKeys = ((MainActivity) activity).virtualKeys;
		}
		
	}

	public List<VirtualKey> virtualKeys;

	@Override
	public int getCount() {
		// The row count comes from virtualKeys, so mdKeys must hold at least as many entries.
		return virtualKeys == null ? 0 : virtualKeys.size();
	}

	@Override
	public Object getItem(int position) {
		return mdKeys == null ? null : mdKeys.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final MDVirtualKey key = mdKeys.get(position);
		final VirtualKey key1 = virtualKeys.get(position);
		ViewHolder holder = null;
		View view = null;
		// Rows are recycled: a new view gets a ViewHolder tag, and a reused one has its holder
		// read back.
		if (convertView == null) {
			view = View.inflate(activity, R.layout.item_keylist, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		final ImageView keyIcon = holder.keyIcon;
		holder.titleView.setText(key.name);
		final String time = key.time;
		
		holder.communityView.setText(key1.communityName);
		// The first eight characters of time are read as a four-digit year, a two-digit month and
		// a two-digit day. A shorter string throws. The expiry branch below may then overwrite
		// this text.
		holder.dateView.setText(time.substring(0, 4) + "年" + time.substring(4, 6) + "月" + time.substring(6, 8) + "日");
		// One listener serves both the row button and the popup's rename and share items, because
		// it registers itself on them. The pop field therefore links the open popup to those two
		// branches.
		holder.showButton.setOnClickListener(new View.OnClickListener() {
			private PopupWindow pop;

			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				case R.id.ll_key_show:
					final View view = View.inflate(activity, R.layout.pop_key_show, null);
					// 设置popupwindow的宽高
					pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
					view.findViewById(R.id.tv_pop_rename).setOnClickListener(this);
					view.findViewById(R.id.tv_pop_share).setOnClickListener(this);
					pop.setTouchable(true);
					pop.setOutsideTouchable(true);
					// 设置背景颜色
					pop.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparent)));

					// 加载完布局后，就需要度量一下它的宽高
					view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));

					LogUtils.logForSource(this, "view.getHeight:" + view.getMeasuredHeight() + "getDownHeight()" + getSpaceBelow(keyIcon));
					// The popup drops down only if the space below the icon exceeds its measured
					// height plus 120 pixels. For example, 900 px free and 300 px measured gives
					// 900 > 420, so it drops down.
					if (getSpaceBelow(keyIcon) > view.getMeasuredHeight() + 120) {
						// The icon turns to 90 degrees when the popup drops below, or to -90 when
						// it opens above. Each dismiss listener turns it back to 0.
						animateRotateForward(keyIcon, 0, 90);
						pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								animateRotateBack(keyIcon, 90, 0);
							}
						});
						pop.showAsDropDown(keyIcon);
					} else {
						LogUtils.logForSource(this, "left--start");
						animateRotateBack(keyIcon, 0, -90);
						pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								animateRotateForward(keyIcon, -90, 0);
								
							}
						});
						showPopupAbove(keyIcon, pop);
					}
					break;
				case R.id.tv_pop_share:
					pop.dismiss();
					showShareTimeDialog(position);
					break;
				case R.id.tv_pop_rename:
					pop.dismiss();
					showRenameDialog(position);
					break;
				default:
					break;
				}
			}
		});
		// deadline is in epoch milliseconds. An expired key disables the row and sets expire to
		// "2" on the stored object.
		if (key1.deadline - System.currentTimeMillis() <= 0) {
			holder.bgLayout.setEnabled(false);
			holder.showButton.setEnabled(false);
			key1.expire = "2";
			LogUtils.logForSource(this, "deadline--------------");
		} else {
			holder.bgLayout.setEnabled(true);
			holder.showButton.setEnabled(true);
			// Integer division truncates the time left. 50 hours gives days 2 and "还剩2天", and 5
			// hours gives "还剩5小时". Under one hour, or more than seven days, leaves the date text
			// set above.
			long hourCounts = (key1.deadline - System.currentTimeMillis()) / 1000 / 60 / 60;
			long days = hourCounts / 24;
			if (days != 0 && days <= 7) {
				holder.dateView.setText("还剩" + days + "天");
			} else if (days == 0 && hourCounts != 0) {
				holder.dateView.setText("还剩" + hourCounts + "小时");
			}
		}

		return view;
	}

	/**
	 * Rotates around the view's centre for 300 ms. fillAfter keeps the final angle, so the icon
	 * stays turned until the dismiss animation runs.
	 */
	private void animateRotateForward(View view, float from, float to) {
		RotateAnimation rotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);
		rotateAnimation.setFillAfter(true);
		view.startAnimation(rotateAnimation);
	}

	private void animateRotateBack(View view, float from, float to){
		RotateAnimation rotateAnimation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(300);
		rotateAnimation.setFillAfter(true);
		view.startAnimation(rotateAnimation);
	}
	
	@TargetApi(11)
	private void showShareTimeDialog(final int position) {
		selectedDayIndex = 0;
		selectedHourIndex = 0;
		selectedMinuteIndex = 0;
		
		final VirtualKey key = virtualKeys.get(position);
		
		// buildDayOptions returns null for an expired key, after showing a toast, and the dialog
		// is then not opened.
		dayOptions = buildDayOptions(key);
		
		if(dayOptions==null)
			return;
		
		// Index i stands for hour i+1, so index 0 is "1点" and index 23 is "24点".
		hourOptions=new String[]{"1点","2点","3点","4点","5点","6点","7点","8点","9点","10点","11点","12点","13点","14点","15点","16点","17点","18点","19点","20点","21点","22点","23点","24点"};
		// Today's hours come after the current hour. The hour picker starts with this list because
		// the day index starts at 0.
		remainingHourOptions = buildRemainingHourOptions();
		
		// Index k stands for minute k*10.
		minuteOptions=new String[]{"0分","10分","20分","30分","40分","50分"};
		
		final AlertDialog shareDialog = new AlertDialog.Builder(activity,R.style.Dialog_Fullscreen).create();
		
		View view = View.inflate(activity, R.layout.dialog_numberpick, null);
		
		dayPicker = (NumberPicker) view.findViewById(R.id.numberpicker);
		hourPicker = (NumberPicker) view.findViewById(R.id.numberpicker_h);
		minutePicker= (NumberPicker) view.findViewById(R.id.numberpicker_m);
		Button ok = (Button) view.findViewById(R.id.bt_ok);
		Button cancle = (Button) view.findViewById(R.id.bt_cancle);

		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long current = System.currentTimeMillis();
				
				// Both branches build a yyyyMMddHHmmss string. For today the time is now plus
				// (hour index + 1) hours: at 14:35 with index 2, labelled "17点", the result is
				// 17:35. Minute index 3 then gives "30" and the seconds "00", so the hour part
				// ends in "173000". The int product is at most 24 hours, or 86,400,000, which
				// fits.
				if(selectedDayIndex==0)
				{
					long newHour = current + 1000*60*60*(selectedHourIndex+1);
					HttpApi.shareToWechat(activity, key.lock_id + "", key.keyName, new SimpleDateFormat("yyyyMMddHH").format(new Date(newHour))
							+ (selectedMinuteIndex==0? "00" : selectedMinuteIndex*10) + "00", handler);
				}
				else
				{
					// For later days the date is now plus d days; the largest product, six days,
					// is 518,400,000 and fits in an int. The hour is index + 1, padded to two
					// digits when below 10: index 8 gives "09" and index 9 gives "10".
					long newDay = current + 1000*60*60*24*(selectedDayIndex);
					HttpApi.shareToWechat(activity, key.lock_id + "", key.keyName, android.text.format.DateFormat.format("yyyyMMdd",
							newDay).toString() + (selectedHourIndex < 9 ? "0" + (selectedHourIndex+1) : (selectedHourIndex+1))
							+ (selectedMinuteIndex==0? "00" : selectedMinuteIndex*10) + "00", handler);
				}
				// The wait dialog is closed by the handler on SHARE_TO_WECHAT_SUCCESSFUL or
				// SHARE_TO_WECHAT_FAIL.
				if (shareDialog != null) {
					shareDialog.dismiss();
					DialogUtils.showWaitDialog(activity, "正在分享");
				}

			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (shareDialog != null) {
					shareDialog.dismiss();

				}
			}

		});
		
		// One listener serves all three pickers and tells them apart by view id.
		OnValueChangeListenerImplementation valueChange = new OnValueChangeListenerImplementation();
		dayPicker.setOnValueChangedListener(valueChange);
		hourPicker.setOnValueChangedListener(valueChange);
		minutePicker.setOnValueChangedListener(valueChange);
		String[][] valuesArray={dayOptions, remainingHourOptions, minuteOptions};
		// The hour column starts with remainingHourOptions to match day index 0.
		NumberPickerUtils.setupPickers(activity, new NumberPicker[]{dayPicker,hourPicker,minutePicker},valuesArray);
		shareDialog.show();
		// The content is set after show(), which replaces the layout the AlertDialog installs when
		// it is shown.
		shareDialog.getWindow().setContentView(view);
	}
	
	/**
	 * Keeps the selected indices in step with the pickers. When the day changes, it swaps the hour
	 * list between today's remaining hours and the full day.
	 */
	@TargetApi(11)
    private final class OnValueChangeListenerImplementation implements NumberPicker.OnValueChangeListener
    {

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            switch (picker.getId()) {
                // Today only offers the hours left in the day
                case R.id.numberpicker: {
                	selectedDayIndex = newVal;
                	// Both branches put the hour picker back to 0, and setValue tells no listener.
                	selectedHourIndex = 0;
                	if(newVal==0)
                	{
                		// NumberPicker rejects displayed values shorter than its range. So the
                		// shorter list is shown only after the max has shrunk, and below, the
                		// longer list is shown before the max grows.
                		hourPicker.setMaxValue(remainingHourOptions.length-1);
                		hourPicker.setDisplayedValues(remainingHourOptions);
                		hourPicker.setMinValue(0);
                		hourPicker.setValue(0);
                	}
                	else
                	{
                		hourPicker.setDisplayedValues(hourOptions);
                		hourPicker.setMinValue(0);
                		hourPicker.setMaxValue(hourOptions.length-1);
                		hourPicker.setValue(0);
                	}
                    break;
                }
                case R.id.numberpicker_h: {
                	selectedHourIndex = newVal;
                    break;
                }
                case R.id.numberpicker_m: {
                	selectedMinuteIndex = newVal;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
	
	/**
	 * For current hour H, from 0 to 23, this returns 24−H labels from H+1 to 24. At 21 it gives
	 * "22点", "23点" and "24点".
	 */
	private String[] buildRemainingHourOptions() {
		String newHour = new SimpleDateFormat("HH").format(new Date());
        String[] remaingHourOptions = null;
        int remaining=24-Integer.parseInt(newHour.toString());
		if(remaining>=0 && remaining <= 24)
		{
			remaingHourOptions= new String[remaining];
			for(int i=0;i<remaingHourOptions.length;i++)
			{
				remaingHourOptions[i]=Integer.parseInt(newHour.toString())+i+1+"点";
			}
		}
		return remaingHourOptions;
	}

	@Nullable
	private String[] buildDayOptions(final VirtualKey key) {
		double remainingDays= 0;
		String[] options = null;
		double option = 7;
		String[] sevenDays=null;
		try {
			long deltime=key.deadline-System.currentTimeMillis();
			remainingDays = deltime / 8.64E07;
			if(remainingDays>option)
			{
				remainingDays = option;
			}

			sevenDays = new String[7];
			sevenDays[0] = "今天";
			sevenDays[1] = "明天";
			sevenDays[2] = "后天";
			if(remainingDays <= 0)
			{
				ToastUtils.getInstance(activity).showToast(activity.getString(R.string.key_is_invalid));
				return null;
			}
			// a started day counts as a whole day
			options = new String[(int) (remainingDays - (int)remainingDays != 0 ? (int)remainingDays + 1 : remainingDays)];
			for (int i = 0; i < 7; i++) {
				if(i > 2)
				{
					// Labels for index 3 to 6 are the month and day of now plus i days. The int
					// product is at most 518,400,000.
					sevenDays[i] = android.text.format.DateFormat.format("MM月dd日", System.currentTimeMillis() + i*1000*60*60*24).toString();
				}
			}
			for (int i = 0; i < options.length; i++) {
				options[i] = sevenDays[i];
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
		
		
		return options;
	}

	/**
	 * Results posted back by HttpApi calls. SHARE_TO_WECHAT_SUCCESSFUL sends the returned link to
	 * WeChat, SHARE_TO_WECHAT_FAIL and RENAME_KEY_FAIL show the message text, and
	 * RENAME_KEY_SUCCESSFUL reloads after a rename.
	 */
	Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch(msg.what)
    		{
    		case HttpApi.SHARE_TO_WECHAT_SUCCESSFUL:
    			DialogUtils.dismissProgressDialog();
    			WXWebpageObject webpage = new WXWebpageObject();
    	        // The map carries key_url, key_time and key_name.
    	        ArrayMap<String, String> share = (ArrayMap<String, String>) msg.obj;
    	        webpage.webpageUrl = share.get("key_url");
    	        WXMediaMessage msgObj = new WXMediaMessage(webpage);
                msgObj.title = activity.getString(R.string.wx_msg_content);
                  
                String time = share.get("key_time");
                // key_time is cut at character positions 4, 6, 8, 10, 12 and 14, so it needs the
                // full fourteen-character form that the share dialog sends.
                msgObj.description = share.get("key_name") + "的访客钥匙，有效期至:" + time.substring(0, 4) + "年" + time.substring(4, 6) + "月"
        		            	 + time.substring(6, 8) + "日" + time.substring(8, 10) + "时"+time.substring(10, 12) + "分" +time.substring(12, 14) + "秒";
                Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon);
    	        msgObj.thumbData = ImageUtils.bitmapToBytes(bmp);
    	         
    	        SendMessageToWX.Req req = new SendMessageToWX.Req();
    	        // The current milliseconds give each request its own transaction string.
    	        req.transaction = "webpage" + System.currentTimeMillis();
    	        req.message = msgObj;
    	        MyApplication.wxApi.sendReq(req);
    			break;
    		case HttpApi.SHARE_TO_WECHAT_FAIL:
    			DialogUtils.dismissProgressDialog();
    			ToastUtils.getInstance(activity).showToast(msg.obj.toString());
    			break;
    		case HttpApi.RENAME_KEY_SUCCESSFUL:
    			ToastUtils.getInstance(activity).showToast(activity.getString(R.string.modify_key_name_successful));
    			// The keys are reloaded before the wait dialog closes, so the list already shows
    			// the new name.
    			reloadKeys();
    			DialogUtils.dismissProgressDialog();
    			break;
    		case HttpApi.RENAME_KEY_FAIL:
    			DialogUtils.dismissProgressDialog();
    			ToastUtils.getInstance(activity).showToast(msg.obj.toString());
    			break;
    		default:
    			break;
    		}
    	}
    };

	

	 /**
	  * A name that is empty after trimming shows a toast and keeps the dialog open. Otherwise the
	  * request is sent and a wait dialog replaces this one.
	  */
	 private void showRenameDialog(final int position) {
			 View view = View.inflate(activity, R.layout.dialog_rename, null);
			final Dialog renameDialog = new AlertDialog.Builder(activity, R.style.Dialog_Fullscreen).setView(view).create();
			final EditText nameInput = (EditText) view.findViewById(R.id.et_rename);
			Button enter = (Button) view.findViewById(R.id.bt_enter);
			Button cancle = (Button) view.findViewById(R.id.bt_cancle);
			enter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					String newName = nameInput.getText().toString().trim();
					if (TextUtils.isEmpty(newName)) {
						ToastUtils.getInstance(activity).showToast(activity.getString(R.string.key_name_cannot_empty));
					}
					else {
						// The SDK key's pid is mapped back to the stored VirtualKey; the result is
						// null if none matches.
						HttpApi.modifyKeyName(activity, findKeyByPid(mdKeys.get(position).pid), newName, handler);
						renameDialog.dismiss();
						DialogUtils.showWaitDialog(activity, "修改中");
					}
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					renameDialog.dismiss();
				}
			});
			renameDialog.show();
		}

	/**
	 * Returns the screen height minus the view's top edge on screen, so the view's own height is
	 * included. A height of 1920 with a top at 1500 gives 420.
	 */
	public int getSpaceBelow(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		WindowManager wm = (WindowManager) activity.getSystemService(activity.WINDOW_SERVICE);
		int height = wm.getDefaultDisplay().getHeight();
		LogUtils.logForSource(this, "height:" + height + " location:" + location[1]);
		LogUtils.logForSource(this, "" + (height - location[1]));
		return height - location[1];
	}

	/**
	 * Places the popup so that its bottom meets the view's top. It relies on the content having
	 * been measured before this call.
	 */
	public void showPopupAbove(View v, PopupWindow pop) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		LogUtils.logForSource(this, "location:" + location[1] + " pop.getHeight():" + pop.getHeight() + "  ContentView.getHeight():" + pop.getContentView().getMeasuredHeight());
		pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] - pop.getContentView().getMeasuredHeight());
	}

	/**
	 * Searches MainActivity's list in order, not this adapter's field, and casts the host without
	 * checking, so the host must be MainActivity.
	 */
	public VirtualKey findKeyByPid(String pid) {
		for (VirtualKey vk : ((MainActivity) activity).virtualKeys) {
			if (vk.pid.equals(pid)) {
				return vk;
			}
		}
		return null;
	}
	
	/**
	 * Loads the current user's keys ordered by key_id, rebuilds mdKeys from them and hands the
	 * same list to the SDK's keyList. With no rows, all three become empty lists. After this,
	 * virtualKeys is no longer MainActivity's list object. A DbException is printed, and the lists
	 * are left as they were.
	 */
	public void reloadKeys() {
		try {
			virtualKeys = MyDBManager.db.selector(VirtualKey.class).where("userId", "=", MyApplication.currentUser.bizobj.tel).orderBy("key_id").findAll();
			if (virtualKeys != null && virtualKeys.size() > 0)
			{
				mdKeys = VirtualKey.getMDVirtualKeys(activity, virtualKeys);
				MiaodouKeyAgent.keyList = mdKeys;
				notifyDataSetChanged();
			}
			else{
				virtualKeys = new ArrayList<VirtualKey>();
				MiaodouKeyAgent.keyList = new ArrayList<MDVirtualKey>();
				mdKeys = new ArrayList<MDVirtualKey>();
				notifyDataSetChanged();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches the row's child views, so recycled rows skip repeated findViewById calls.
	 */
	public class ViewHolder {
		TextView titleView;
		TextView dateView;
		ViewGroup showButton;
		ImageView keyIcon;
		TextView communityView;
		LinearLayout bgLayout;
		public ViewHolder(View view) {
			titleView = (TextView) view.findViewById(R.id.tv_title);
			dateView = (TextView) view.findViewById(R.id.tv_date);
			showButton = (ViewGroup) view.findViewById(R.id.ll_key_show);
			keyIcon = (ImageView) view.findViewById(R.id.iv_key_show);
			communityView = (TextView) view.findViewById(R.id.tv_community_name);
			bgLayout = (LinearLayout) view.findViewById(R.id.ll_bg);
		}
	}

}
