/*
 * Shows a settings list under an app version label and checks a remote endpoint for a newer app
 * build, offering to download and install it. onCreateView builds the list and starts checkVersion
 * at once. If that check fails, or the user declines a non-forced prompt, a connectivity receiver
 * is registered; when mobile or Wi-Fi comes back and the app-wide is_update_flag is still set, it
 * calls checkVersion again. List item 3 runs a manual check through UpdateNetWork, and isSelectBtn
 * blocks overlapping checks. Downloads go to a fixed path and are installed only if the package
 * name and signatures match the running app; update_flag decides whether a failure ends in an exit
 * dialog or a toast.
 */
package com.pelledex.hft.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelledex.hft.Interface.MyContents;
import com.pelledex.hft.R;
import com.pelledex.hft.activity.AboutUsActivity;
import com.pelledex.hft.activity.FunctionTest2;
import com.pelledex.hft.activity.OnlineMessageActivity;
import com.pelledex.hft.activity.TradingRecordActivity;
import com.pelledex.hft.activity.WhiteListActivity;
import com.pelledex.hft.adapter.MoreAdapter;
import com.pelledex.hft.base.MyBaseFragment;
import com.pelledex.hft.base.MyHFTApplication;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.entity.MyHttpResult;
import com.pelledex.hft.utils.CommonUtil;
import com.pelledex.hft.utils.GsonUtils;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.hft.view.DownloadDialog;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Arrays;

public class MoreFragment extends MyBaseFragment {

	/**
	 * Set once in onCreateView to the app name followed by the versionName from getVerName.
	 */
	private TextView page_vreion;

	private ListView listView;
	private MoreAdapter adapter;
	private DownloadDialog downloadDialog;

	/**
	 * Handle of the running APK download. It stays null until downloadApk starts one, and the
	 * cancel button added by initDialog calls cancel on it.
	 */
	private HttpHandler<File> mHandler;

	/**
	 * Parallel to naArray: icon i goes with label i. onItemClick relies on this order, with 0 for
	 * records, 1 for supported models, 2 for the function test, 3 for the update check, 4 for
	 * feedback and 5 for about.
	 */
	private int[] imgArray = new int[] { R.drawable.icon_more_06,
			R.drawable.icon_more_01, R.drawable.icon_more_02,
			R.drawable.icon_more_04, R.drawable.icon_more_03,
			R.drawable.icon_more_05 };

	private String[] naArray = new String[] { "充值记录", "支持机型","功能检测",
			"版本更新", "留言反馈", "关于我们" };

	/**
	 * isSelectBtn is true from the start of a manual check until its request fails, returns
	 * nothing usable, or its dialog is answered. isRegister lets the receiver be registered at
	 * most once and unregistered only if it was registered.
	 */
	private boolean isSelectBtn = false, isRegister = false;

	/*
	 * 判断网络是否连接 广播
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only while the app-wide flag is set. The checkVersion paths that clear it stop
			// later connectivity changes from starting new checks.
			if (MyHFTApplication.is_update_flag) {
				// 获取ConnectivityManager对象
				ConnectivityManager connectMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				// 获取NetworkInfo对象
				NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// 无移动网络的设备上 mobNetInfo 为 null
				if ((mobNetInfo != null && mobNetInfo.isConnected())
						|| (wifiNetInfo != null && wifiNetInfo.isConnected())) {
					if (!isSelectBtn) {
						// Marks the next check as receiver-triggered, so checkVersion prompts only
						// for forced updates.
						isFromRegister = true;
						checkVersion();
					}
				}
			}
		}
	};

	/**
	 * Used only by showCancelApp. Pressing the positive button finishes every activity through the
	 * application object and then kills this process, ending the app.
	 */
	private DialogInterface.OnClickListener tradClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				MyHFTApplication.getInstance().finishAllActivity(getActivity());
				android.os.Process.killProcess(android.os.Process.myPid());
				dialog.dismiss();
				break;
			}
		}
	};

	/** 版本是否强制升级标识 **/
	private boolean update_flag = false;
	/** 是否由网络变化广播触发的版本校验 **/
	private boolean isFromRegister = false;
	/**
	 * Server version captured when the automatic prompt is shown, so the cancel button can save it
	 * as a version the user has skipped.
	 */
	private int versionCode;

	/**
	 * True while an automatic check is pending; set in checkVersion and cleared on its failure,
	 * no-update and declined paths.
	 */
	public boolean isCheckState = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main_more, container, false);

		page_vreion = (TextView) view.findViewById(R.id.page_vreion);

		// 给当前版本设置值
		page_vreion.setText("合肥通" + getVerName(getActivity()));

		// 动态绑定数据
		listView = (ListView) view.findViewById(R.id.more_listview);
		adapter = new MoreAdapter(getActivity(), imgArray, naArray);
		listView.setAdapter(adapter);

		// listView的点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					Intent it = new Intent(getActivity(),
							TradingRecordActivity.class);
					startActivity(it);
					break;
				case 1:
					Intent it0 = new Intent(getActivity(),
							WhiteListActivity.class);
					startActivity(it0);

					break;
				case 2:
					Intent fIntent = new Intent(getActivity(),FunctionTest2.class);
					startActivity(fIntent);
					
					break;
				case 3:
					if (!isSelectBtn) {
						UpdateNetWork();
					}
					break;
				case 4:
					Intent it2 = new Intent(getActivity(),
							OnlineMessageActivity.class);
					it2.putExtra("Tag", "留言反馈");
					startActivity(it2);
					break;
				case 5:
					Intent it3 = new Intent(getActivity(), AboutUsActivity.class);
					it3.putExtra("Tag", "关于我们");
					startActivity(it3);

					break;
				}
			}
		});
		// Every view creation starts an automatic check without waiting for any user action.
		checkVersion();

		return view;
	}

	/** 注册广播 **/
	private void registerDateTransReceiver() {
		// Registers only on the first call, since checkVersion can reach this from both its
		// failure path and its cancel button.
		if (!isRegister) {
			isRegister = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.setPriority(1000);
			getActivity().registerReceiver(mBroadcastReceiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		NFCCardManager.enableForegroundDispatch(getActivity());
		MobclickAgent.onPageStart("MoreFragment"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		NFCCardManager.disableForegroundDispatch(getActivity());
		MobclickAgent.onPageEnd("MoreFragment");
	}

	/**
	 * 获取当前版本号
	 * 
	 * @param context
	 * @return
	 */
	public static int getVerCode(Context context) {
		// Stays -1 if the package lookup fails, so any server versionCode of 0 or more counts as
		// newer.
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	/** 单击检测新版本 **/
	private void UpdateNetWork() {
		int flag = CommonUtil.isNetworkAvailable(getActivity());
		// A result of 0 from the network check means no network: a toast is shown and no request
		// is sent.
		if (flag == 0) {
			showToast(R.string.http_error);
		} else {
			// Set before the request so repeated taps on item 3 are ignored. The failure path, the
			// null-result path and every dialog button clear it again.
			isSelectBtn = true;
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.GET, MyContents.HFT_Updata,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							isSelectBtn = false;
							showToast(R.string.http_error);
						}

						@Override
						public void onSuccess(ResponseInfo<String> result) {
							MyHttpResult httpResult = GsonUtils.json2Bean(
									result.result, MyHttpResult.class);
							if (null != httpResult) {
								// 服务器版本高于当前版本时提示更新
								if (httpResult.versionCode > getVerCode(getActivity())) {
									CustomDialog.Builder builder = new CustomDialog.Builder(
											getActivity());
									builder.setTitle("最新版本：V"
											+ httpResult.version);// 标题设置
									builder.setMessage(httpResult.updatedesc);// 内容设置
									builder.setPositiveButton("极速更新",
											new android.content.DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isSelectBtn = false;
													// State 0 gives the download dialog a cancel button,
													// so a manually started update can always be
													// aborted.
													initDialog(
															"最新版本：V"
																	+ httpResult.version, 0);
													// 从网络下载apk
													downloadApk(httpResult.apkurl);
													dialog.dismiss();
												}
											});
									builder.setNegativeButton("取消更新",
											new android.content.DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isSelectBtn = false;
													dialog.dismiss();
												}
											});
									CustomDialog cd = builder.create(1);
									cd.show();

								} else {
									CustomDialog.Builder builder = new CustomDialog.Builder(
											getActivity());
									builder.setTitle("提示");
									builder.setMessage("已经是最新版本");
									builder.setPositiveButton("确定",
											new android.content.DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													isSelectBtn = false;
													dialog.dismiss();
												}
											});
									CustomDialog cd = builder.create(3);
									cd.show();
								}
							} else {
								isSelectBtn = false;
							}
						}
					});

		}
	}

	/**
	 * 获取当前APP版本名称
	 * 
	 * @param context
	 * @return
	 */
	private String getVerName(Context context) {
		// Looks up a fixed package name, while getVerCode uses the context's package. On failure
		// it returns "", so the label shows only the app name.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.pelledex.hft", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("msg", e.getMessage());
		}
		return verName;
	}

	/**
	 * 显示下载进度对话框，state 为 0 时可取消下载
	 */
	private void initDialog(String ver, int state) {
		// Must be called before downloadApk, which assumes downloadDialog exists. Only state 0
		// adds the cancel button; forced updates pass -1 and get none.
		downloadDialog = new DownloadDialog(getActivity());
		downloadDialog.show();
		downloadDialog.setVerTitle(ver);
		if (state == 0) {
			downloadDialog.showQuit(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap before the download has started finds mHandler null and leaves the
					// dialog open.
					if (mHandler != null) {
						mHandler.cancel();
						downloadDialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Reached only when a forced update fails to download or verify; its only button exits the app
	 * through tradClickListener.
	 */
	private void showCancelApp() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle("在线更新失败");
		builder.setMessage("请检查网络后重新打开应用进行更新");
		builder.setPositiveButton("确定", tradClickListener);
		CustomDialog cd = builder.create(0);
		cd.show();
	}

	/**
	 * @param path
	 *            下载路径
	 */
	public void downloadApk(String path) {
		// SD卡未装入时提示
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Nothing is downloaded when external storage is not mounted; the progress dialog is
			// closed and a toast explains why.
			downloadDialog.dismiss();
			showToast("没有找到SDCard!");
		} else {
			HttpUtils http = new HttpUtils();
			File file = new File(CommonUtil.fileTitle);
			if (!file.exists()) {
				// mkdir creates only the last directory level, so the parent of
				// CommonUtil.fileTitle must already exist.
				file.mkdir();
			}

			final String dowmloadPath = CommonUtil.fileTitle + "heifeitong.apk";

			File file2 = new File(dowmloadPath);
			// 先判断，如果已经存在，删除
			if (file2.exists()) {
				// Removes any earlier file at the fixed path first, so the resume flag below
				// starts from an empty file.
				file2.delete();
			}
			mHandler = http.download(path, dowmloadPath, true, // 如果目标文件存在，接着未完成的部分继续下载。服务端需要支持Range响应头。
					false, // 不按请求返回信息中的文件名重命名，安装包留在固定路径。
					new RequestCallBack<File>() {
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							// 当前进度
							long progress = (current * 100) / total;
							downloadDialog.setMessage(progress + "%",
									(int) progress);
						}

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							downloadDialog.dismiss();
							File apkFile = new File(dowmloadPath);
							// The file is installed only if its package and signatures match the
							// running app. Otherwise it is deleted and handled like a failed
							// download.
							if (isSignedAsInstalled(apkFile)) {
								openFile(apkFile);
							} else {
								apkFile.delete();
								if (update_flag) {
									showCancelApp();
								} else {
									showToast("在线更新失败，请检查网络后重新打开应用进行更新");
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							downloadDialog.dismiss();
							if (update_flag) {
								showCancelApp();

							} else {
								showToast("在线更新失败，请检查网络后重新打开应用进行更新");
							}
						}
					});
		}
	}

	/**
	 * 校验安装包与当前应用的包名和签名是否一致
	 */
	private boolean isSignedAsInstalled(File file) {
		PackageManager pm = getActivity().getPackageManager();
		// Returns null for a file that is not a readable APK; a null or empty signature list also
		// counts as a mismatch.
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(
					getActivity().getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, so the two must hold
			// equal signatures in the same order.
			return installed.packageName.equals(archive.packageName)
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装新应用
	 * 
	 * @param file
	 */
	private void openFile(File file) {
		// An ACTION_VIEW with the APK MIME type hands the file to the system installer. The host
		// activity is then finished.
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * 回到主页面
	 */
	private void backToMain() {
		// Starts MainActivity by explicit component name; the new-task flag goes with the
		// fragment's activity context.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName("com.pelledex.hft",
				"com.pelledex.hft.MainActivity"));
		getActivity().startActivity(intent);
	}

	/**
	 * 自动检测新版本
	 */
	private void checkVersion() {
		HttpUtils http = new HttpUtils();
		isCheckState = true;
		http.send(HttpRequest.HttpMethod.GET, MyContents.HFT_Updata,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						showToast(R.string.http_error);
						registerDateTransReceiver();
						isCheckState = false;
					}

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						MyHttpResult httpResult = GsonUtils.json2Bean(
								result.result, MyHttpResult.class);
						// 比较版本
						if (null != httpResult) {
							// 服务器版本高于当前版本时提示更新
							if (httpResult.versionCode > getVerCode(getActivity())) {
								// A receiver-triggered check goes on only when the server marks
								// the update as forced; otherwise it returns early without
								// prompting and leaves isCheckState and is_update_flag as they
								// were.
								if (isFromRegister) {
									// 返回最新版本也是true标识时，则强制更新
									if ("true".equals(httpResult.update_flag)) {
										update_flag = true;
										// 返回到主界面
										backToMain();
									} else {
										return;
									}
								} else {
									if ("true".equals(httpResult.update_flag)) {
										update_flag = true;
									}
								}
								// The saved code is a version the user chose to skip. It
								// suppresses the prompt only for that exact version and only when
								// the update is not forced. For example, saved "12" with server 12
								// clears the flags with no dialog, while server 13 shows the
								// dialog.
								String v = SharedPreferencesUtils
										.getString(getActivity(),
												"versionCode", "");
								if (TextUtils.isEmpty(v)
										|| !v.equals(httpResult.versionCode
												+ "") || update_flag) {
									versionCode = httpResult.versionCode;
									CustomDialog.Builder builder = new CustomDialog.Builder(
											getActivity());
									builder.setTitle("最新版本：V"
											+ httpResult.version);// 标题设置
									builder.setMessage(httpResult.updatedesc);// 内容设置
									builder.setPositiveButton("极速更新",
											new android.content.DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Forced updates pass -1 so the download dialog has
													// no cancel button.
													int state = 0;
													if (update_flag) {
														state = -1;
													}
													initDialog(
															"最新版本：V"
																	+ httpResult.version,
															state);
													// 从网络下载apk
													downloadApk(httpResult.apkurl);
													dialog.dismiss();
												}
											});
									builder.setNegativeButton("取消更新",
											new android.content.DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// Declining a forced update exits the app. Declining
													// a normal one saves the version if the dialog's
													// checkbox is selected, then clears is_update_flag,
													// so the receiver's onReceive skips later checks.
													if (update_flag) {
														MyHFTApplication
																.getInstance()
																.exit();
													} else {
														registerDateTransReceiver();
														boolean state = builder
																.getSelectedState();
														if (state) {
															SharedPreferencesUtils
																	.saveString(
																			getActivity(),
																			"versionCode",
																			versionCode
																					+ "");
														}

														MyHFTApplication.is_update_flag = false;
														isCheckState = false;
													}
												}
											});
									CustomDialog cd = builder.create(1);
									cd.show();
									builder.setCheckVisib();
								} else {
									MyHFTApplication.is_update_flag = false;
									isCheckState = false;
								}

							} else {
								// 无需更新
								MyHFTApplication.is_update_flag = false;
								isCheckState = false;
							}
						}
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws for a receiver that was never registered, so isRegister guards
		// the call.
		if (isRegister) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}
}
