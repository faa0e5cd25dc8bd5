/*
 * Shows the installed version name, then on every resume asks the server for the newest Android
 * version and compares it with the installed version code. When they differ, it records a flag and
 * the APK address on MainActivity and offers an update dialog. Accepting starts downLoadApk, which
 * fetches the APK into the app's files directory while one notification tracks progress. When the
 * download finishes, tapping that notification opens the package installer on the file.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import taldato.dianbao.R;
import taldato.dianbao.zip4j.util.PackageUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashFragment extends Fragment {
	
	private TextView mTvSplashVersionCode;
	/**
	 * Installed version code, read again on each resume and compared against the server's number.
	 */
	private int mVersionCodeLocal;
	/**
	 * Download address from the last successful version check; the dialog's update button passes
	 * it to downLoadApk.
	 */
	private String mDownloadurl;
	private String mDesc;

	public SplashFragment() {
	}

	MainActivity mainActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mTvSplashVersionCode = (TextView) rootView.findViewById(R.id.tv_splash_version_code);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity reference is refreshed on every resume, so the version check also runs
		// again each time the fragment returns to the foreground.
		mainActivity = MainActivity.getInstance();
		initView();
	}

	private void initView() {
		mVersionCodeLocal = PackageUtils.getVersionCode(mainActivity);
		mTvSplashVersionCode.setText("版本号:"+PackageUtils.getVersionName(mainActivity));
		
		//检测网络的代码
		checkVersionName();
	}

	private void checkVersionName() {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, Constant.SERVER + "/smtweb/app/newestAppVersionForMovieLight", new RequestCallBack<String>() {

			//这里的执行逻辑：连接成功才是onSuccess
			@Override
			public void onFailure(HttpException exception, String message) {
				exception.printStackTrace();
				// A network failure only shows the "next time" toast; no dialog appears and
				// MainActivity's flags stay unchanged.
				Toast.makeText(mainActivity,"下次更新",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				JSONObject json = null;
				System.out.println("服务器返回的数据---"+responseInfo.result);
                try {
                    json = new JSONObject(responseInfo.result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON ends the check quietly, with no dialog.
                    return;
                }
				try {
					mDownloadurl = json.getString("newestAndroidApk");
					double versionCodeXML = json.getDouble("newestAppVersionForAndroid");
                    Double.toHexString(versionCodeXML);
					mDesc = json.getString("returnInfo");

                    double versionCodeNB = 1.2;
                    Boolean versionMatch = versionCodeNB == versionCodeXML;
                    Boolean.toString(versionMatch);
					// The int version code is widened to double for the comparison: a local 5
					// against a server 5.0 counts as equal, while 5.5 or 6 leads to the dialog.
					// Any difference triggers it, including a server number lower than the local
					// one.
					if(mVersionCodeLocal == versionCodeXML){
						System.out.println("不需要升级");
					}else{
						//提示用户升级,弹出对话框
						System.out.println("需要升级");
						// MainActivity receives the flag and the download address before the
						// dialog is shown.
						mainActivity.checkVersion = true;
						mainActivity.mDownloadurl = mDownloadurl;
						showDialog();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**构建对话框
	 */
	protected void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("检测到新版本");
		builder.setMessage("新版本来了，修复了一些bug，用户体验更好哦！！！");
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		builder.setPositiveButton("立即更新",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Uses the field filled in by the version check, which runs before this dialog can
				// appear.
				downLoadApk(mDownloadurl,mainActivity);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("下次更新",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(mainActivity,"下次更新",Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				
			}
		});
		builder.show();
	}
	/**下载apk的方法
	 * @param mDownloadurl
	 **/
	@TargetApi(16)
	protected void downLoadApk(final String mDownloadurl, Context context) {
        
		// Builder and manager are made on the calling thread and shared by the worker and every
		// download callback. All of them reuse notification id 1, so each update replaces the
		// previous one.
		final Notification.Builder nBuilder = new Notification.Builder(context);
		final NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Thread thread = new Thread(new Runnable() {
			@TargetApi(16)
			@Override
			public void run() {
				HttpUtils httpUtils = new HttpUtils();
				nBuilder.setContentText("升级程序下载中...")
				.setContentTitle("英语神灯升级中")
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true);
				// Ongoing keeps the notification from being swiped away during the download; the
				// failure callback turns it off again.
				nBuilder.setOngoing(true);
				nManager.notify(1,nBuilder.build()); // before the download, whose callbacks build on the main thread
				// into the app's own files, where no other app can write
				httpUtils.download(mDownloadurl, context.getFilesDir() + "/temp.apk", new RequestCallBack<File>()
				{

					//这里的执行逻辑：连接成功才是onSuccess
					@Override
					public void onFailure(HttpException exception, String message) {
						nBuilder.setContentText("apk下载失败");
						nBuilder.setOngoing(false);
						// Zero max and progress remove the bar, leaving only the failure text.
						nBuilder.setProgress(0,0,false);
						nManager.notify(1,nBuilder.build());
						exception.printStackTrace();
					}
					 
					@Override
                    public void onLoading(long total, long current,
							boolean isUploading) 
					{
						super.onLoading(total, current, isUploading);

						// setProgress takes ints, so both long counts go through their decimal
						// text into ints; the percentage uses the longs, e.g. 500000 of 2000000
						// bytes gives 25.
						String mTotal = Long.toString(total);
						int nTotal = Integer.valueOf(mTotal);
						String mCurrent = Long.toString(current);
						int nCurrent = Integer.valueOf(mCurrent);
						Long percent = current*100/total;
						String sPercent = Long.toString(percent);
						
						nBuilder.setContentText("升级程序下载中..."+"已下载%"+sPercent);
						nBuilder.setProgress(nTotal, nCurrent, false);
						nManager.notify(1,nBuilder.build());

						
					}
					@TargetApi(16)
					@Override
					public void onSuccess(ResponseInfo<File> responseInfo)
					{
						//安装应用
						responseInfo.result.setReadable(true, false); // the installer reads it
						// A VIEW intent with the APK MIME type on the downloaded file opens the
						// installer. Wrapped in a PendingIntent, it runs only when the user taps
						// the notification, which auto-cancel then removes.
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						intent.addCategory("android.intent.category.DEFAULT");
						intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir() + "/temp.apk")), "application/vnd.android.package-archive");
						PendingIntent contentIntent = PendingIntent.getActivity(mainActivity, 0, intent, 0);
						nBuilder.setContentIntent(contentIntent);
						System.out.println("下载成功");
						nBuilder.setProgress(0,0,false);
						nBuilder.setContentText("程序下载完成,点击安装");
						nManager.notify(1,nBuilder.build());
						
					}
				});
				
			}
			});
		thread.start();
	}

}
