/*
 * Collects a teacher rating and a written comment, then submits them to the server as one GET
 * request. Tapping the submit view builds a TeacherComment from four sources: the trimmed text
 * box, the teacher account passed in the launching intent, the stored userId preference, and the
 * rating bar. The reply's returnInfo field decides the outcome. Only "success" shows a
 * confirmation toast and closes the screen; any other value, a JSON error or a network failure
 * shows a toast and leaves the screen open. The static needFinish flag is cleared by startSession
 * and set again in onDestroy.
 */
package taldato.dianbao.netease;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.rts.model.RTSData;

import taldato.dianbao.R;
import taldato.dianbao.bean.TeacherComment;
import taldato.dianbao.taldato.DianbaoApplication;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommentsActivity extends UI {
	public static final int FROM_INTERNAL = 1;
	private RatingBar rl_bar;
	private TextView tv_commite;
	private EditText et_commit;

	private static final String KEY_UID = "KEY_UID";
	private String account;
	private boolean isIncoming = false;
	private boolean audioOpen = false;
	private boolean finishFlag = false;
	private RTSData sessionInfo;
	private String sessionId;
	/**
	 * Static, so one value is shared by every instance: false after startSession runs, true again
	 * once any instance is destroyed.
	 */
	private static boolean needFinish = true;
	private static boolean isBusy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		rl_bar = (RatingBar) findViewById(R.id.rb_service_satisfy);
		tv_commite = (TextView) findViewById(R.id.tv_service_commit);
		et_commit = (EditText) findViewById(R.id.et_service_context);
		et_commit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et_commit.setGravity(Gravity.TOP);

		init();
	}

	/**
	 * Stores the teacher account under KEY_UID, which getTeacherComment reads back when the user
	 * submits.
	 */
	public static void startSession(Context context, String account, int source) {
		needFinish = false;
		Intent intent = new Intent();
		intent.setClass(context, CommentsActivity.class);
		intent.putExtra(KEY_UID, account);
		context.startActivity(intent);
	}

	private void init() {
		tv_commite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setComments(getTeacherComment());
			}
		});
	}

	/**
	 * The intent's account must be a decimal integer string, or Integer.parseInt throws. The
	 * commenter falls back to 0 when no userId preference has been saved.
	 */
	private TeacherComment getTeacherComment() {
		TeacherComment teacherComment = new TeacherComment();
		teacherComment.setComment(et_commit.getText().toString().trim());
		// This literal key matches the KEY_UID constant that startSession writes.
		account = getIntent().getStringExtra("KEY_UID");
		teacherComment.setTeacherId(Integer.parseInt(account));
		int userId = SharedPreferencesUtils.getInt(
				DianbaoApplication.getContext(), "userId", 0);
		teacherComment.setCommenter(userId);
		// The cast drops any fraction, so a rating of 3.5 stars is sent as level 3.
		teacherComment.setSatisfyLevel((int) rl_bar.getRating());
		return teacherComment;
	}

	private void setComments(TeacherComment teacherComment) {
		HttpUtils httpUtils = new HttpUtils();
		UserManager.getInstance();
			// the comment text is user input and must not break the query string
			String comment;
			try {
				comment = URLEncoder.encode(teacherComment.getComment(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				comment = teacherComment.getComment();
			}
			// A token is created fresh for each request. For example, teacherId 12, commenter 5
			// and level 4 give
			// "...teacherId=12&clientTeacherComment.commenter=5&...&clientTeacherComment.satisfyLevel=4".
			String url = Constant.SERVER + "/smtweb/service/addServiceComment?paraToken="
					+ UserManager.createToken()
					+ "&clientTeacherComment.teacherId="
					+ teacherComment.getTeacherId()
					+ "&clientTeacherComment.commenter="
					+ teacherComment.getCommenter()
					+ "&clientTeacherComment.comment="
					+ comment
					+ "&clientTeacherComment.satisfyLevel="
					+ teacherComment.getSatisfyLevel();
			httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						String returnInfo = json.getString("returnInfo");
						// Only this exact string counts as success. Finishing goes through
						// runOnUiThread so the activity is closed on the main thread.
						if ("success".equals(returnInfo)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(),
											"评论成功", Toast.LENGTH_SHORT).show();
									CommentsActivity.this.finish();
								}
							});

						} else {
							// Any other returnInfo text from the server is shown to the user
							// exactly as received.
							Toast.makeText(getApplicationContext(), returnInfo,
									Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						// Reached when the body is not JSON or has no returnInfo key, because
						// getString throws when the key is absent.
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "评论失败",
								Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					Toast.makeText(getApplicationContext(), "评论失败",
							Toast.LENGTH_LONG).show();
				}

			});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		needFinish = true;
	}

}
