/*
 * Order confirmation screen: it takes the trip locations passed in the intent and walks the user
 * through a chain of dialogs for order type, plate tail number, use-car time, car type and
 * boarding and alighting times, then submits the order. Each dialog's click handler opens the next
 * one. The chosen indexes are kept as text in three TextViews that are never added to the layout,
 * and the submit button reads them. Submission runs the network call on a worker thread and posts
 * the result to a main-thread Handler, which opens a follow-up screen picked by the returned order
 * state or shows an error. The flags isWorkUseCar and isBackHomeUseCar, set by the use-car time
 * dialog, decide which of the two time fields is skipped and sent as "0".
 */
package com.rallevel.car.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rallevel.car.entity.MyLocation;
import com.rallevel.car.entity.Order;
import com.rallevel.car.util.CarNetUtil;
import com.rallevel.car.util.Common;
import com.rallevel.car.util.PreferenceUtil;

public class ConfirmOrderActivity extends BaseActivity {

	private TextView title, orderType, startPlace, arrivePlace, startTime, arriveTime, useCarTime, endCarNumber, carTypeSelect;
	/**
	 * Created in code and never attached to the layout; each holds, as text, the code of the last
	 * choice in its dialog (order type, tail number, use-car time) so the submit thread can send
	 * codes rather than visible labels.
	 */
	private TextView rememberOrderTypeSelect, rememberCarNumberSelect, rememberUseCarTimeSelect;
	private Button backButton, commit;
	private RelativeLayout orderTypeLayout, startPlaceLayout, arrivePlaceLayout, startTimeLayout, arriveTimeLayout, useCarTimeLayout, carTypeLayout;
	private LinearLayout endCarNumberLayout;
	private MyLocation myLocation;
	private boolean isNow = false;
	PreferenceUtil util;
	String userPhoneNumber;
	String isTagMe;
	/**
	 * Text pieces concatenated in onCreate into the price labels, e.g. starting prices 10 and 12
	 * with per-km prices 2 and 3 give allPrice "起步价10-12元，2-3元/公里".
	 */
	private static final String startContent = "起步价";
	private static final String fenGe = "-";
	private static final String douHao = "，";
	private static final String unit = "元/公里";
	private static final String yuan = "元";
	private static final String maoHao = "：";

	/**
	 * Built once in onCreate from preference values; allPrice spans both car kinds, while
	 * rentCarAll and middleGradeAll describe one kind each, and one of them is shown in
	 * carTypeSelect after a car type is chosen.
	 */
	private String rentCarStartPrice, rentCarKiloPrice, middleGradePrice, middleGradeKiloPrice, allPrice, rentCarAll, middleGradeAll;
	private String[] orderTypes, carEndNumbers, cars, useCarTimes, carTypes;
	String ti = "";
	// 车型
	String useCarName;
	/**
	 * Preselected item of seelectCarDialog, updated with each pick made there.
	 */
	int check = 0;// 备注车型
	/**
	 * Shared by the order-type, tail-number and use-car-time dialogs as both their preselected
	 * item and the last index picked, so each dialog opens with the index chosen in the previous
	 * one checked; picking order type 1, for example, opens the tail-number list with its item 1
	 * checked.
	 */
	private int lastPosition = 0;

	/**
	 * Set only by the use-car time dialog (index 1 sets isWorkUseCar, index 2 isBackHomeUseCar),
	 * which clears both before each pick, so at most one is true; work use skips the arrive time
	 * and back-home use skips the start time, and the skipped time is then sent as "0".
	 */
	private boolean isWorkUseCar = false;
	private boolean isBackHomeUseCar = false;

	/**
	 * Binds the views, reads the MyLocation extra "data" and the four price preferences, and
	 * builds the label arrays before setUiClick, which needs them because it opens the first
	 * dialog at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);

		title = (TextView) findViewById(R.id.titletext);
		title.setText("确认订单");
		backButton = (Button) findViewById(R.id.black);

		util = new PreferenceUtil(this);
		myLocation = (MyLocation) getIntent().getSerializableExtra("data");

		orderType = (TextView) findViewById(R.id.order_type_text);

		endCarNumber = (TextView) findViewById(R.id.end_car_number);
		endCarNumberLayout = (LinearLayout) findViewById(R.id.end_car_number_layout);

		useCarTime = (TextView) findViewById(R.id.use_car_time);

		carTypeSelect = (TextView) findViewById(R.id.car_type_select);

		startPlace = (TextView) findViewById(R.id.start_from_string);
		arrivePlace = (TextView) findViewById(R.id.arrive_at_place);

		startTime = (TextView) findViewById(R.id.start_time_text);
		arriveTime = (TextView) findViewById(R.id.back_time_text);

		orderTypeLayout = (RelativeLayout) findViewById(R.id.order_type_layout);
		useCarTimeLayout = (RelativeLayout) findViewById(R.id.use_car_time_layout);
		carTypeLayout = (RelativeLayout) findViewById(R.id.car_type_layout);
		startPlaceLayout = (RelativeLayout) findViewById(R.id.start_form_layout);
		arrivePlaceLayout = (RelativeLayout) findViewById(R.id.arrive_layout);
		startTimeLayout = (RelativeLayout) findViewById(R.id.start_time_layout);
		arriveTimeLayout = (RelativeLayout) findViewById(R.id.back_time_layout);

		rememberOrderTypeSelect = new TextView(this);
		rememberUseCarTimeSelect = new TextView(this);
		rememberCarNumberSelect = new TextView(this);

		// Missing preferences default to empty strings, so the labels then contain only the fixed
		// text pieces.
		rentCarStartPrice = util.getValueByKey("taxiStartPrice", "");
		rentCarKiloPrice = util.getValueByKey("taxiKilometerPrice", "");
		middleGradePrice = util.getValueByKey("duducarStartPrice", "");
		middleGradeKiloPrice = util.getValueByKey("duducarKilometerPrice", "");
		allPrice = startContent + rentCarStartPrice + fenGe + middleGradePrice + yuan + douHao + rentCarKiloPrice + fenGe + middleGradeKiloPrice + unit;
		rentCarAll = startContent + rentCarStartPrice + yuan + douHao + rentCarKiloPrice + unit;
		middleGradeAll = startContent + middleGradePrice + yuan + douHao + middleGradeKiloPrice + unit;

		orderTypes = this.getResources().getStringArray(R.array.order_types);
		carEndNumbers = this.getResources().getStringArray(R.array.car_end_number);
		useCarTimes = this.getResources().getStringArray(R.array.use_car_times);

		// Labels for createUseCarTypeDialog; index 0 covers all cars, 1 and 2 one kind each,
		// matching the switch there and the car type code stored in myLocation.
		carTypes = new String[] { this.getResources().getString(R.string.all_car), this.getResources().getString(R.string.rent_car) + "(" + rentCarAll + ")", this.getResources().getString(R.string.dudu_car) + "(" + middleGradeAll + ")" };

		// Without the location extra the place fields keep their layout text.
		if (myLocation != null) {
			startPlace.setText(myLocation.getStartAddressName());
			arrivePlace.setText(myLocation.getEndAddressName());
			// 设置文本框背景透明
			startPlace.setBackgroundDrawable(null);
			arrivePlace.setBackgroundDrawable(null);
		}

		carTypeSelect.setText(allPrice);
		// 设置文本框背景透明
		carTypeSelect.setBackgroundDrawable(null);

		commit = (Button) findViewById(R.id.commit_order);

		// Same three choices as carTypes but joined with a colon instead of parentheses; read only
		// by seelectCarDialog.
		cars = new String[] { this.getResources().getString(R.string.all_car), this.getResources().getString(R.string.rent_car) + maoHao + rentCarAll, this.getResources().getString(R.string.dudu_car) + maoHao + middleGradeAll };

		setUiClick();

	}

	/**
	 * Wires every click listener and then opens the order-type dialog immediately, which starts
	 * the dialog chain; each field's own listener reopens its step so a single value can be
	 * changed later.
	 */
	public void setUiClick() {
		// 提交订单
		commit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = Common.getpd(ConfirmOrderActivity.this, ConfirmOrderActivity.this.getResources().getString(R.string.jiazaizhong), "正在生成订单...");
				// The request runs off the main thread; its return value, null included, travels
				// back as the obj of an ORDER_MSG message to handler, which decides what to show.
				new Thread() {
					public void run() {
						Message m = new Message();
						m.what = ORDER_MSG;
						String phoneNumber = util.getValueByKey("username", "");
						String st = startTime.getText().toString();
						// Back-home use has no boarding time, so "0" is sent whatever the field
						// shows; the arrive time is treated the same way under work use just
						// below.
						if (isBackHomeUseCar) {
							st = "0";// 下班用车
						}
						String at = arriveTime.getText().toString();
						if (isWorkUseCar) {
							at = "0";// 上班用车
						}
						// The remember views carry the selected codes, not the visible labels,
						// e.g. the second order type is sent as "3".
						m.obj = CarNetUtil.requestOder(myLocation, phoneNumber, rememberOrderTypeSelect.getText().toString(), rememberUseCarTimeSelect.getText().toString(), rememberCarNumberSelect.getText().toString(), st, at, util.getSessionId());
						handler.sendMessage(m);
						progressDialog.dismiss();
					}
				}.start();
			}
		});

		// 返回主页
		backButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMainPage();
			}
		});

		createOrderTypeDialog("请选择订单类型", orderTypes, orderType, rememberOrderTypeSelect);

		// 弹出订单类型框
		orderType.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				createOrderTypeDialog("请选择订单类型", orderTypes, orderType, rememberOrderTypeSelect);
			}

		});

		// 弹出车尾号
		endCarNumber.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				creatDialog("请选择车尾号", carEndNumbers, endCarNumber, rememberCarNumberSelect);
			}

		});

		// 弹出可用车时间
		useCarTime.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				creatUseCarTimeDialog("请选择用车时间", useCarTimes, useCarTime, rememberUseCarTimeSelect);
			}

		});

		// 选择车型
		carTypeSelect.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				createUseCarTypeDialog();
			}
		});

		// 出发地
		startPlace.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 目的地
		arrivePlace.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 上车时间
		startTime.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBackHomeUseCar) {
					Toast.makeText(ConfirmOrderActivity.this, "下班用车，此项无须填写！", Toast.LENGTH_SHORT).show();
				} else {
					// Starts the picker at 08:00; choosing a time continues to the alighting time
					// unless work use is set.
					creatTimeDialog(8, 0, startTime);
				}
			}
		});

		// 下车时间
		arriveTime.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isWorkUseCar) {
					Toast.makeText(ConfirmOrderActivity.this, "上班用车，此项无须填写！", Toast.LENGTH_SHORT).show();
				} else {
					arriveTime.setBackgroundResource(R.drawable.edit_bg);
					creatDownTimeDialog(17, 0, arriveTime);
				}
			}
		});
	}

	/**
	 * Back goes to the location screen; the event is still passed on to the superclass afterwards.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			toMainPage();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void toMainPage() {
		Intent intent = new Intent(ConfirmOrderActivity.this, SelectLoctionActivity.class);
		// CLEAR_TOP reuses an existing SelectLoctionActivity in the task and removes the
		// activities above it, this one included.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Single-choice car list preselected at check; a pick updates check and closes the dialog.
	 */
	public void seelectCarDialog() {

		new AlertDialog.Builder(ConfirmOrderActivity.this).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(cars, check, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				check = which;
				String carPrice = "";
				if (which == 0) {
					ConfirmOrderActivity.this.getResources().getString(R.string.all_car);
					carPrice = allPrice;
				} else if (which == 1) {
					ConfirmOrderActivity.this.getResources().getString(R.string.rent_car);
					carPrice = rentCarAll;
				} else if (which == 2) {
					ConfirmOrderActivity.this.getResources().getString(R.string.dudu_car);
					carPrice = middleGradeAll;
				}
				dialog.dismiss();

			}
		}).show();
	}

	// 由用户编辑的textView
	public void createEdite(final TextView tv) {
		// The typed text is copied into tv only on the confirm button; cancel leaves tv unchanged.
		final EditText et = new EditText(this);
		new AlertDialog.Builder(this).setTitle("请输入").setIcon(android.R.drawable.ic_dialog_info).setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tv.setText(et.getText().toString());
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * @param title
	 *            对话框标题
	 * @param items
	 *            子项目
	 * @param textView
	 *            显示结果对象
	 */
	public void creatDialog(String title, final String[] items, final TextView textView, final TextView rememberSelect) {
		// Tail-number step: the picked label is shown in textView and its index stored in
		// rememberSelect, except index 10, which is stored as "-1"; the use-car time dialog always
		// follows.
		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, lastPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("which==>" + which);
				lastPosition = which;
				textView.setText(items[lastPosition]);
				textView.setBackgroundDrawable(null);
				if (which == 10) {
					rememberSelect.setText(String.valueOf(-1));
				} else {
					rememberSelect.setText(String.valueOf(which));
				}
				dialog.dismiss();

				// 弹出用车时间
				creatUseCarTimeDialog("请选择用车时间", useCarTimes, useCarTime, rememberUseCarTimeSelect);
			}
		}).show();
	}

	/**
	 * @param title
	 *            对话框标题
	 * @param items
	 *            子项目
	 * @param textView
	 *            显示结果对象
	 */
	public void creatUseCarTimeDialog(String title, final String[] items, final TextView textView, final TextView rememberSelect) {
		{
			// Stores the picked index as the use-car time code and sets the work or back-home flag
			// from it, then moves on to the car type dialog.
			new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, lastPosition, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					System.out.println("which==>" + which);
					lastPosition = which;
					textView.setText(items[lastPosition]);
					textView.setBackgroundDrawable(null);

					rememberSelect.setText(String.valueOf(which));

					// Both flags are cleared first so a new pick, e.g. from 1 back to 0, drops the
					// earlier mode.
					isWorkUseCar = false;
					isBackHomeUseCar = false;
					if (which == 1) {
						isWorkUseCar = true;
					} else if (which == 2) {
						isBackHomeUseCar = true;
					}

					dialog.dismiss();

					// 弹出我们的car列表
					createUseCarTypeDialog();
				}
			}).show();
		}
	}

	/**
	 * 上班时间设置
	 * 
	 * @param hour
	 * @param min
	 * @param txt
	 */
	public void creatTimeDialog(int hour, int min, final TextView txt) {
		// 24-hour picker for the boarding time; the result is written zero-padded, e.g. hour 8 and
		// minute 5 become "08:05".
		TimePickerDialog timeDialog = new TimePickerDialog(ConfirmOrderActivity.this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String h = "";
				if (hourOfDay < 10) {
					h = "0" + hourOfDay;
				} else {
					h = String.valueOf(hourOfDay);
				}

				String m = "";
				if (minute < 10) {
					m = "0" + minute;
				} else {
					m = String.valueOf(minute);
				}

				txt.setText(h + ":" + m);
				txt.setBackgroundDrawable(null);

				// 上班用车时下车时间不填，否则弹出下车时间设置
				if (isWorkUseCar) {
					// Under work use the alighting time is marked as not filled instead of being
					// asked for; otherwise the alighting picker opens at 17:00.
					arriveTime.setText("不填");
					arriveTime.setBackgroundDrawable(null);
				} else {
					arriveTime.setBackgroundResource(R.drawable.edit_bg);
					creatDownTimeDialog(17, 0, arriveTime);
				}
			}

		}, hour, min, true);
		timeDialog.setTitle("设置上班时间");
		timeDialog.show();
	}

	/**
	 * 下班时间设置
	 * 
	 * @param hour
	 * @param min
	 * @param txt
	 */
	public void creatDownTimeDialog(int hour, int min, final TextView txt) {
		// Alighting-time picker with the same zero padding; it opens no further dialog, so it ends
		// the chain.
		TimePickerDialog timeDialog = new TimePickerDialog(ConfirmOrderActivity.this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String h = "";
				if (hourOfDay < 10) {
					h = "0" + hourOfDay;
				} else {
					h = String.valueOf(hourOfDay);
				}

				String m = "";
				if (minute < 10) {
					m = "0" + minute;
				} else {
					m = String.valueOf(minute);
				}
				txt.setText(h + ":" + m);
				txt.setBackgroundDrawable(null);
			}
		}, hour, min, true);
		timeDialog.setTitle("设置下班时间");
		timeDialog.show();
	}

	/**
	 * 选择车型
	 */
	public void createUseCarTypeDialog() {
		// Car type step, always opening with item 0 checked: shows the price label of the pick,
		// stores the index as the car type, then asks for times.
		new AlertDialog.Builder(ConfirmOrderActivity.this).setTitle("请选择用车类型").setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(carTypes, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String carPrice = "";
				switch (which) {
				case 0:
					carPrice = allPrice;
					break;
				case 1:
					carPrice = rentCarAll;
					break;
				case 2:
					carPrice = middleGradeAll;
					break;
				}
				carTypeSelect.setText(carPrice);
				carTypeSelect.setBackgroundDrawable(null);
				// myLocation is the object from the intent extra; the chosen index written here
				// travels with it into requestOder on submit.
				myLocation.setCarType(String.valueOf(which));
				dialog.dismiss();

				// Back-home use skips the boarding time and goes straight to the alighting picker;
				// otherwise the boarding picker comes first and decides itself whether the
				// alighting time is asked.
				if (isBackHomeUseCar) {
					startTime.setText("不填");
					startTime.setBackgroundDrawable(null);
					creatDownTimeDialog(17, 0, arriveTime);
				} else {
					creatTimeDialog(8, 0, startTime);
				}

			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * First dialog of the chain: the order type is stored as index + 2, so the first item becomes
	 * "2" and the second "3"; only the second item shows the tail-number row and asks for it,
	 * while the others hide it and go straight to the use-car time.
	 */
	public void createOrderTypeDialog(String title, final String[] items, final TextView textView, final TextView rememberSelect) {
		new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, lastPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("which==>" + which);
				lastPosition = which;
				textView.setText(items[lastPosition]);
				rememberSelect.setText(String.valueOf(which + 2));
				textView.setBackgroundDrawable(null);
				dialog.dismiss();

				// 选择第二项时，显示车尾号列表
				if (which == 1) {
					endCarNumberLayout.setVisibility(View.VISIBLE);

					// 弹出车尾号列表
					creatDialog("请选择车尾号", carEndNumbers, endCarNumber, rememberCarNumberSelect);
				} else {
					endCarNumberLayout.setVisibility(View.GONE);
					creatUseCarTimeDialog("请选择用车时间", useCarTimes, useCarTime, rememberUseCarTimeSelect);
				}

			}
		}).show();
	}

	// 下单
	private static final int ORDER_MSG = 257;
	/**
	 * Created as a field while the activity is built on the main thread, so messages posted by the
	 * submit thread are handled there and may touch views and start activities.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDER_MSG:
				// With no order returned, the message is re-sent as 258, which shows the error alert.
				if (msg.obj == null) {
					System.out.print("msg.obj=null");
					msg = new Message();
					msg.what = 258;
					this.sendMessage(msg);
					return;
				}
				Order ele = (Order) msg.obj;
				if (ele != null) {
					// Result "1" means the order was created: states up to 3 and from 11 open
					// OrderingSucceedActivity, states 4 to 7 open HasFinishedOrderActivity; any
					// other result shows the server message and keeps this screen open.
					if ("1".equals(ele.getResult())) {
						Intent intent = new Intent();
						// 订单的状态码
						int orderState = ele.getState();
						// 未支付的订单
						if (orderState <= 1) {
							intent.setClass(ConfirmOrderActivity.this, OrderingSucceedActivity.class);
						}
						// 已支付或已被司机接单
						else if (orderState >= 2 && orderState <= 3) {
							intent.setClass(ConfirmOrderActivity.this, OrderingSucceedActivity.class);
						}
						// 已超时、已开始、已结束或服务异常
						else if (orderState >= 4 && orderState <= 7) {
							intent.setClass(ConfirmOrderActivity.this, HasFinishedOrderActivity.class);
						}
						// 客服处理的订单
						else if (orderState >= 11) {
							intent.setClass(ConfirmOrderActivity.this, OrderingSucceedActivity.class);
						}

						// The order is handed on as the "data" extra and this screen finishes, so
						// going back from the next screen does not return here.
						intent.putExtra("data", ele);
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(ConfirmOrderActivity.this, ele.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// Posted by the null-result branch above; shows the generic error alert.
			case 258:
				Common.alert(getString(R.string.cuowu), ConfirmOrderActivity.this);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

}
