/*
 * Collects feedback text and submits it with the session id through CarNetUtil.userReport on a
 * worker thread, which posts the result to handler on the main thread. Empty input only shows a
 * toast. On success the activity finishes, a server failure shows the server's message, and a null
 * result is re-posted as NETERROR to show an alert.
 */
package com.rallevel.car.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallevel.car.entity.Response;
import com.rallevel.car.util.ButtonClickListener;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

public class IdeaFeedbackActivity extends BaseActivity {
	/**
	 * Message codes for the worker's result and the network-error alert; they must differ for the
	 * switch to work.
	 */
	private static final int USER_REPORT = 257;
	private static final int NETERROR = 258;
	EditText et;
	PreferenceUtil util;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.idea_feedback);
		util=new PreferenceUtil(this);
		et=(EditText)findViewById(R.id.recomment_content);
		final Button bt=(Button)findViewById(R.id.commit_button);
		new ButtonClickListener(IdeaFeedbackActivity.this, 1).setAllTitleBlack("意见反馈");
		bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String content=et.getText().toString();
				// getText().toString() gives the raw text, so only empty input is refused; for
				// example, two spaces have length 2 and are submitted.
				if(content!=null&&content.length()>0){
					final ProgressDialog progressDialog = Common.getpd(IdeaFeedbackActivity.this,getResources().getString(R.string.jiazaizhong),"提交中...");		
					new Thread(){
					
						public void run() {
							Message m=new Message();
							m.what=USER_REPORT;
							m.obj=CarNetUtil.userReport(content,util.getSessionId());
							handler.sendMessage(m);
							// The worker dismisses the dialog after posting, so it stays up for
							// the whole request.
							progressDialog.dismiss();
						};
						
					}.start();
				}else{
					Toast.makeText(IdeaFeedbackActivity.this, "请输入要反馈的内容", Toast.LENGTH_SHORT).show();
				}
				
			}
		});

	

	}
	    private Handler handler=new Handler(){
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
        			case  USER_REPORT:{
        				
        				// A null result is re-posted as NETERROR; the return skips
        				// super.handleMessage for this message.
        				if (msg.obj == null) {
        					System.out.print("msg.obj=null");
        					Message message = new Message();
        					message.what = NETERROR;
        					sendMessage(message);
        					return;
        				} else {
        					Response res=(Response)msg.obj;
        					if(res!=null){
        						if("1".equals(res.getResult())){
        							Toast.makeText(IdeaFeedbackActivity.this, "反馈提交成功", Toast.LENGTH_SHORT).show();
        							// On success the screen closes. On failure it stays open with
        							// the typed text kept for another try.
        							finish();
        						}else{
        							String mesg=res.getMsg();
        							Toast.makeText(IdeaFeedbackActivity.this, mesg, Toast.LENGTH_SHORT).show();
        						}
        						
        					 }
        					
        				}
            			
        				break;
        				
        				
        		}
            			
            			
        		case  NETERROR:
            		Common.alert(getString(R.string.cuowu), IdeaFeedbackActivity.this);
            		break;
        		default:
        			break;
        		}
        		super.handleMessage(msg);
        	}
        };
}
