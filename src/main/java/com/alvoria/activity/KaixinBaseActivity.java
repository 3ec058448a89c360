/*
 * Base activity that launches the face picker, the camera or the image gallery and turns each
 * result into a call to a hook that subclasses override, insertOneFaceIcon or dealPhotoResult,
 * both empty here. handleInsertPictureOptions creates the camera's output file or opens an image
 * chooser, and onActivityResult routes each result by request code. A camera result's path comes
 * from the newest MediaStore image or from the temporary file. A gallery result's path comes from
 * the content provider's DATA column or from the URI itself, and is kept in mFilePath before
 * dealPhotoResult receives it.
 */
package com.alvoria.activity;

import android.app.Activity;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.alvoria.model.Setting;
import com.alvoria.util.FileUtil;

import java.io.File;

public class KaixinBaseActivity extends Activity {

	private static final String TAG = "KaixinBaseActivity";
	
	/** 拍照相关常量定义，以便区分结果回传的操作 */
	protected static final int UPLOAD_PHOTO_CAMERA = 101;
	protected static final int UPLOAD_PHOTO_GALLERY = 102;

	protected static final String TEMP_CAMERA_PICTURE_FILENAME = "kx_upload_tmp.jpg"; // 拍照的临时文件名
	protected static final String KAIXIN001_UPLOAD_DIR = "/kaixin001"; // 开心存储目录
	/**
	 * Holds the last resolved image path; the gallery branch sets it to empty when the lookup
	 * fails.
	 */
	protected String mFilePath = ""; // 回传的图片文件路径
	private String mUploadPhotoFrom = ""; // 照片来源(相机或相册)

	public static final int SHARE_TEXT = 103;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 显示表情列表的对话框
	 */
	public void showFaceListDialog() {
		Intent intent = new Intent(this, InputFaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("state_mode", false);
		intent.putExtras(bundle);
		startActivityForResult(intent, InputActivity.SELECT_MESSAGE_FACE_ICON);
	}

	/**
	 * 插入一个表情
	 * @param position
	 */
	public void insertOneFaceIcon(int position) {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == InputActivity.SELECT_MESSAGE_FACE_ICON) {
				// -1 is the default when the picker returned no face extra, so only a real index
				// reaches insertOneFaceIcon.
				int faceIndex = data.getIntExtra("face", -1);
				if (faceIndex >= 0) {
					insertOneFaceIcon(faceIndex);
				}
			} else if (requestCode == UPLOAD_PHOTO_CAMERA) {
				// If the camera returned a "data" extra, the path is taken from the last row of a
				// MediaStore query in _ID order, the image added last. Otherwise the temporary file
				// path is used.
				boolean getImageFromMediaStore = false;
				// 从相机上传图片是有MediaStore返回
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// 如果拍照成功并保存了
						if (bundle.get("data") != null) {
							getImageFromMediaStore = true;
						}
					}
				}

				if (getImageFromMediaStore) {
					Cursor cursor = null;
					try {
						// CursorLoader.loadInBackground called directly runs the query on this
						// thread; older platforms use managedQuery instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							CursorLoader loader = new CursorLoader(
									this,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									null, null, null, MediaStore.Images.Media._ID);
							cursor = loader.loadInBackground();
						} else {
							cursor = managedQuery(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									null, null, null, MediaStore.Images.Media._ID);
						}

						// An empty query leaves moveToLast false, so no path is set and
						// dealPhotoResult is not called.
						if (cursor.moveToLast()) {
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							mFilePath = cursor.getString(column_index);
							mUploadPhotoFrom = "camera";
							dealPhotoResult(mFilePath, mUploadPhotoFrom);
						}
					} catch (Exception e) {
						Log.e(TAG, "onActivityResult", e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					// This is the same file handleInsertPictureOptions handed to the camera
					// through EXTRA_OUTPUT.
					File file = new File(Environment.getExternalStorageDirectory()
							+ KAIXIN001_UPLOAD_DIR, TEMP_CAMERA_PICTURE_FILENAME);
					mFilePath = file.getAbsolutePath();
					mUploadPhotoFrom = "camera";
					dealPhotoResult(mFilePath, mUploadPhotoFrom);
				}
			} else if (requestCode == UPLOAD_PHOTO_GALLERY) {
				Cursor cursor = null;
				try {
					Uri currImageURI = data.getData();
					String imageStr = "";
					if (currImageURI != null) {
						imageStr = currImageURI.toString();
					}
					if (imageStr.startsWith("content:")) {
						String[] proj = { MediaStore.Images.Media.DATA };
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// With a null projection all columns are returned, DATA among them,
							// and the first row is then read.
							proj = null;
							CursorLoader loader = new CursorLoader(this,
									currImageURI, proj, null, null, null);
							cursor = loader.loadInBackground();
						} else {
							cursor = managedQuery(currImageURI, proj, null, null,
									null);
						}
						int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						mFilePath = cursor.getString(column_index);
					} else {
						mFilePath = currImageURI.getPath();
					}
				} catch (Exception e) {
					Log.e(TAG, "onActivityResult", e);
					mFilePath = "";
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				// This runs even when the lookup threw. In that case mFilePath is empty, so no
				// earlier pick is taken for this one and dealPhotoResult finds no file.
				mUploadPhotoFrom = "gallery";
				dealPhotoResult(mFilePath, mUploadPhotoFrom);
			}
		} else if (requestCode == SHARE_TEXT) {
			finish();
		}

	}

	/**
	 * 处理图片选择结果
	 * @param filePath
	 * @param from
	 */
	protected void dealPhotoResult(String filePath, String from) {
	}
	
	// 处理拍照和插入相册点击事件
	protected void handleInsertPictureOptions(int which) {
		// Zero opens the camera; any other value opens the gallery chooser.
		if (which == 0) {// 提交到拍照页面
			if(Setting.getInstance().isDebug())
				Log.i(TAG, "take photo uploading");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String externalStorageDirectory = Environment.getExternalStorageDirectory() + KAIXIN001_UPLOAD_DIR;
			File file = new File(externalStorageDirectory, TEMP_CAMERA_PICTURE_FILENAME);
			// 创建文件失败，直接返回
			if(!FileUtil.makeEmptyFile(file))	{
				Log.i(TAG, "FileUtil.makeEmptyFile(file) is failed, and return!!!");
				return;
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, UPLOAD_PHOTO_CAMERA);
		} else {
			// 提交到相册页面
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The chooser dialog is titled with the app name.
			startActivityForResult(Intent.createChooser(intent,
					getResources().getText(R.string.app_name)),
					UPLOAD_PHOTO_GALLERY);
		}
	}
}
