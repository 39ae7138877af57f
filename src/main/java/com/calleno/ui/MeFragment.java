/*
 * Shows the user's profile tab. On each resume it reads the stored user from mSpUtil and shows
 * either a panel with avatar, name, points and balance, or a login prompt. Every tap goes through
 * one onClick switch, which opens account, orders, favorites, a web page, feedback, settings or a
 * call dialog. Changing the avatar is a chain of activity results: the picture dialog starts the
 * gallery or the camera, each result starts a crop into a new output file, and the crop result
 * starts a background upload tagged with a random id. The upload receiver is registered in onInit
 * and unregistered in onDestroy; it matches that id, parses the server JSON and, on success,
 * stores and reloads the avatar.
 */
package com.calleno.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.android.volley.toolbox.ImageLoader;
import com.calleno.AppController;
import com.calleno.R;
import com.calleno.bean.User;
import com.calleno.net.BaseResponse;
import com.calleno.net.Callback;
import com.calleno.net.NetRequest;
import com.calleno.ui.base.BaseFragment;
import com.calleno.ui.base.LoginActivity;
import com.calleno.ui.base.WebViewActivity;
import com.calleno.ui.base.WriteDescActivity;
import com.calleno.ui.user.AccountActivity;
import com.calleno.ui.user.FavoriteActivity;
import com.calleno.ui.user.OrderActivity;
import com.calleno.util.UiHelper;
import com.calleno.util.Utils;
import com.calleno.widget.ConfirmDialog;
import com.calleno.widget.SelectPicDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

	protected static final String TAG = MeFragment.class.getSimpleName();

	/**
	 * Request code for the settings screen. All request codes here share one onActivityResult, so
	 * they must stay different from UiHelper's REQUEST_TAKE_IMAGE, REQUEST_PICK_IMAGE and
	 * REQUEST_CROP_IMAGE.
	 */
	private final static int REQUEST_SETTING = 3000;

	private final static int REQUEST_ACCOUNT = 3001;

	private ImageView ivSetting;
	private LinearLayout llUserInfo;
	private ImageView ivImage;
	private TextView tvName;
	private TextView tvCredit;
	private TextView tvBalance;
	private LinearLayout llUnlogin;
	private Button btnLogin;
	private LinearLayout llAccount;
	private LinearLayout llMyOrder;
	private LinearLayout llFavorite;
	private LinearLayout llCooperation;
	private LinearLayout llFeedback;
	private LinearLayout llCustomerServicePhone;

	/**
	 * Built once in onFindViews through initDialog; before that, showDialog does nothing because
	 * of its null check.
	 */
	private SelectPicDialog mSelectPicDialog;
	// 裁剪输出
	protected Uri outputUri;
	// 拍照
	protected Uri takeImageUri;

	/**
	 * Id of the most recent avatar upload; receiver callbacks whose id differs only log and close
	 * the progress message.
	 */
	private String mAvatarUploadId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment made anew while the camera or the crop was open gets its picture and crop
		// files back.
		if (savedInstanceState != null) {
			takeImageUri = savedInstanceState.getParcelable("takeImageUri");
			outputUri = savedInstanceState.getParcelable("outputUri");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back. A null Uri is saved and restored as
		// null.
		outState.putParcelable("takeImageUri", takeImageUri);
		outState.putParcelable("outputUri", outputUri);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onFindViews reaches the views through getView(), so it can only work once this view has
		// been returned.
		return LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_me, null);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onInit() {
		// Registered against the activity; onDestroy unregisters it through getActivity(), so both
		// calls must see the same activity.
		uploadReceiver.register(getActivity());
	}

	@Override
	public void onFindViews() {
		View v = getView();
		setTitle("我的");
		// The same iv_action id is the last case in onClick, where it opens settings.
		ivSetting = (ImageView) v.findViewById(R.id.iv_action);
		llUserInfo = (LinearLayout) v.findViewById(R.id.ll_user_info);
		ivImage = (ImageView) v.findViewById(R.id.iv_image);
		tvName = (TextView) v.findViewById(R.id.tv_name);
		tvCredit = (TextView) v.findViewById(R.id.tv_credit);
		tvBalance = (TextView) v.findViewById(R.id.tv_balance);
		llUnlogin = (LinearLayout) v.findViewById(R.id.ll_unlogin);
		btnLogin = (Button) v.findViewById(R.id.btn_login);
		llAccount = (LinearLayout) v.findViewById(R.id.ll_account);
		llMyOrder = (LinearLayout) v.findViewById(R.id.ll_my_order);
		llFavorite = (LinearLayout) v.findViewById(R.id.ll_favorite);
		llCooperation = (LinearLayout) v.findViewById(R.id.ll_cooperation);
		llFeedback = (LinearLayout) v.findViewById(R.id.ll_feedback);
		llCustomerServicePhone = (LinearLayout) v
				.findViewById(R.id.ll_customer_service_phone);
		initDialog();
	}

	@Override
	public void onInitViewData() {
		// Here the action icon is made visible with the settings image, unlike PayFragment, which
		// keeps its own icon invisible.
		ivSetting.setVisibility(View.VISIBLE);
		ivSetting.setImageResource(R.drawable.ic_setting);
	}

	@Override
	public void onBindListener() {
		ivSetting.setOnClickListener(this);
		llUnlogin.setOnClickListener(this);
		// The whole logged-out row and its button both fall through to the same case in onClick,
		// which opens login.
		btnLogin.setOnClickListener(this);
		ivImage.setOnClickListener(this);
		llAccount.setOnClickListener(this);
		llMyOrder.setOnClickListener(this);
		llFavorite.setOnClickListener(this);
		llCooperation.setOnClickListener(this);
		llFeedback.setOnClickListener(this);
		llCustomerServicePhone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_image:
			showDialog();
			break;
		case R.id.ll_unlogin:
		case R.id.btn_login:
			toLogin();
			break;
		case R.id.ll_account:// 账户信息
			// Only the account row checks login before opening; orders, favorites and the others
			// open directly.
			if (!mSpUtil.isLogin()) {
				toLogin();
				break;
			}
			toAccount();
			break;
		case R.id.ll_my_order:// 我的订单
			toMyOrder();
			break;
		case R.id.ll_favorite:// 我的收藏
			toFavorite();
			break;
		case R.id.ll_cooperation:// 招商合作
			toCooperation();
			break;
		case R.id.ll_feedback:
			toFeedback();
			break;
		case R.id.ll_customer_service_phone:
			showCallDialog();
			break;
		case R.id.iv_action:
			toSetting();
			break;
		}
	}

	/**
	 * 账户信息
	 */
	private void toAccount() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AccountActivity.class);
		startActivityForResult(intent, REQUEST_ACCOUNT);
	}

	private void toMyOrder() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), OrderActivity.class);
		startActivity(intent);
	}

	private void initDialog() {
		// The gallery button starts the picker. The camera button first makes a new output file
		// and keeps its Uri in takeImageUri, so the later camera result knows which file to crop.
		// Any button dismisses the dialog.
		mSelectPicDialog = new SelectPicDialog(mContext, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_select_pic) {
					UiHelper.pickImage(getActivity());
				} else if (v.getId() == R.id.btn_camera_pic) {
					takeImageUri = Uri.fromFile(Utils
							.getOutputFile(mContext));
					UiHelper.takeImage(getActivity(), takeImageUri);
				}
				mSelectPicDialog.dismiss();
			}
		});
	}

	private void showDialog() {
		if (mSelectPicDialog != null) {
			mSelectPicDialog.show();
		}
	}

	private void toCooperation() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WebViewActivity.class);
		intent.putExtra("title", "招商合作");
		intent.putExtra("url", "http://m.baidu.com");
		startActivity(intent);
	}

	private void toFeedback() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), WriteDescActivity.class);
		intent.putExtra("title", "意见反馈");
		intent.putExtra("from", "feedback");
		startActivity(intent);
	}

	private void toFavorite() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), FavoriteActivity.class);
		startActivity(intent);
	}

	private void showCallDialog() {
		// The listener passed here dials through Utils.call when the dialog's confirm action is
		// chosen.
		ConfirmDialog dialog = new ConfirmDialog(getActivity(), "拨打乐购客服电话",
				"取消", "拨打", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.call(mContext, "4000000000");
					}
				});
		dialog.show();
	}

	private void toSetting() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), SettingActivity.class);
		startActivityForResult(intent, REQUEST_SETTING);
	}

	private void toLogin() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), LoginActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs every time the tab comes back, so a login or a change made in another screen
		// shows up without a result callback. Both the login flag and a stored user are needed: if
		// isLogin is true but getUser returns null, the login prompt is shown.
		User user = mSpUtil.getUser();
		if (mSpUtil.isLogin() && user != null) {
			llUserInfo.setVisibility(View.VISIBLE);
			llUnlogin.setVisibility(View.GONE);

			onLoadAvatar();

			tvName.setText(mSpUtil.getName());
			tvCredit.setText(user.intergral);
			// The balance gets a currency suffix, e.g. 12.5 becomes "12.5元".
			tvBalance.setText(user.balance + "元");

		} else {
			llUserInfo.setVisibility(View.GONE);
			llUnlogin.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled, so a cancelled camera, picker or crop leaves the current
		// avatar unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_SETTING) {
				if (data != null) {
					data.getBooleanExtra("logout", false);
				}
			} else if (requestCode == UiHelper.REQUEST_TAKE_IMAGE) {
				// 拍照
				outputUri = Uri.fromFile(Utils.getOutputFile(mContext));
				// The camera has written into takeImageUri, which was set when the dialog started
				// it. The crop reads that file and writes to a new outputUri.
				UiHelper.cropTakeImage(getActivity(), takeImageUri, outputUri);
			} else if (requestCode == UiHelper.REQUEST_PICK_IMAGE) {// 选取图片
				if (data != null) {
					Uri pickedUri = data.getData();
					// The picker may return a Uri that is not a file. getOldPath tries to turn it
					// into a file path; if that path is empty, the Uri from the picker goes to the
					// crop unchanged.
					String pickedPath = UiHelper.getOldPath(getActivity(), pickedUri);
					pickedUri = !TextUtils.isEmpty(pickedPath) ? Uri.fromFile(new File(pickedPath)) : pickedUri;

					outputUri = Uri.fromFile(Utils.getOutputFile(mContext));
					UiHelper.cropTakeImage(getActivity(), pickedUri, outputUri);
				}
			} else if (requestCode == UiHelper.REQUEST_CROP_IMAGE) {// 剪切之后
				// outputUri is the crop target chosen when 9162 or 9163 launched the crop, kept
				// through onSaveInstanceState if the fragment was made anew since.
				uploadAvatar(outputUri);
			}
		}
	}

	private void uploadAvatar(Uri cropUri) {
		// Each upload gets a new UUID, so if an earlier upload finishes later, its callbacks no
		// longer match and are ignored.
		mAvatarUploadId = UUID.randomUUID().toString();
		uploadImage(cropUri, mAvatarUploadId);
	}

	private void uploadImage(Uri cropUri, String uploadId) {
		// outputUri always comes from Uri.fromFile, so getPath gives the local path of the cropped
		// file.
		final String fileToUploadPath = cropUri.getPath();
		final String fileName = Utils.getFileName(fileToUploadPath);
		final UploadRequest request = new UploadRequest(mContext, uploadId,
				"http://www.app.example/UpImageServlet");
		request.addFileToUpload(fileToUploadPath, "images", fileName,
				"image/jpeg");
		request.addParameter("uid", mSpUtil.getUserIdStr());

		try {
			// The progress message is shown only if startUpload does not throw; if it throws, a
			// toast reports the exception instead.
			UploadService.startUpload(request);
			toShowProgressMsg("正在上传...");
		} catch (Exception exc) {
			Toast.makeText(mContext,
					"Malformed upload request. " + exc.getLocalizedMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
		@Override
		public void onProgress(String uploadId, int progress) {
			Log.i(TAG, "The progress of the upload with ID " + uploadId
					+ " is: " + progress);
		}

		@Override
		public void onError(String uploadId, Exception exception) {
			// The progress message is closed for an error on any upload id, but the failure toast
			// appears only for the current avatar upload.
			toCloseProgressMsg();
			String message = "Error in upload with ID: " + uploadId + ". "
					+ (exception != null ? exception.getLocalizedMessage() : "");
			Log.e(TAG, message, exception);

			// The isEmpty check also covers a null id, before any upload has started, so equals is
			// never reached on null.
			if (!TextUtils.isEmpty(mAvatarUploadId)
					&& mAvatarUploadId.equals(uploadId)) {
				onFailed("上传失败");
			}
		}

		public void onFailed(String msg) {
			showToast(msg);
		}

		@Override
		public void onCompleted(String uploadId, int serverResponseCode,
				String serverResponseMessage, String serverResponseContent) {
			toCloseProgressMsg();
			Log.i(TAG, "Upload with ID " + uploadId + " is completed: "
					+ serverResponseCode + ", " + serverResponseMessage + ", "
					+ serverResponseContent);

			if (!TextUtils.isEmpty(mAvatarUploadId)
					&& mAvatarUploadId.equals(uploadId)) {
				try {
					// The body must be a JSON object with code, message and imagePath. optString
					// turns a numeric code into text, so a numeric 200 also passes. For example,
					// {"code":"500","message":"x"} gives the toast "上传失败：(500)x".
					JSONObject jsonObj = new JSONObject(serverResponseContent);
					String code = jsonObj.optString("code");
					String message = jsonObj.optString("message");
					if (!"200".equals(code)) {
						onFailed("上传失败：(" + code + ")" + message);
						return;
					}
					String url = jsonObj.optString("imagePath");
					if (TextUtils.isEmpty(url)) {
						onFailed("上传失败");
					} else {
						showToast("设置头像成功");
						// The returned path is stored as is; onLoadAvatar adds the server root
						// when loading it.
						mSpUtil.setAvatar(url);
						onLoadAvatar();
					}
				} catch (JSONException e) {
					// A body that is not a JSON object ends here with a parse-failure toast.
					e.printStackTrace();
					onFailed("上传失败：数据解析失败");
				}
			}
		}
	};

	/**
	 * Posts the avatar path to the server through NetRequest, with method, uid and logoUrl as
	 * parameters. On success it stores and reloads the avatar. Failure only ends in onFinished,
	 * which closes the progress message.
	 */
	private void requestUpdateAvatar(final String logoUrl) {
		String tag = "tag_request_register";
		NetRequest.getInstance(mContext).post(new Callback() {

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onSuccess(BaseResponse response) {
				showToast("上传成功");
				mSpUtil.setAvatar(logoUrl);
				onLoadAvatar();
			}

			@Override
			public void onFailed(String msg) {
			}

			@Override
			public void onFinished() {
				toCloseProgressMsg();
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put("method", "UpImageServlet");
				params.put("uid", mSpUtil.getUserIdStr());
				params.put("logoUrl", logoUrl);
				return params;
			}
		}, tag);
	}

	private void onLoadAvatar() {
		// With an empty stored path the current image stays. Otherwise the path gets the server
		// root prepended, and ic_avatar is shown while loading and on error.
		String avatar = mSpUtil.getAvatar();
		if (!TextUtils.isEmpty(avatar)) {
			AppController.getInstance().getImageLoader().get(UiHelper.addServerRoot(avatar),
					ImageLoader.getImageListener(ivImage, R.drawable.ic_avatar, R.drawable.ic_avatar));
		}
	}

	@Override
	public void onDestroy() {
		if (uploadReceiver != null) {
			uploadReceiver.unregister(getActivity());
		}
		super.onDestroy();
	}
}
