/*
 * Both buttons write the same file, head_photo.jpg in the app files directory, so each pick
 * replaces the previous one. The gallery path copies the picked content in onActivityResult. The
 * camera path writes a 240×240 single-colour JPEG. Both end in returnPhoto, which sets RESULT_OK
 * with the absolute path and finishes. The cancel button, or any other click routed here, finishes
 * without setting a result.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.BaseActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 选择头像：从相册选取 (系统图片选择器)，复制到应用的文件目录，以 "photoPath" 返回。
 * 拍照按钮是相机的代替品：本机没有相机，它存下一张纯色图片作为拍得的照片。
 */
public class SelectPicPopupWindow extends BaseActivity implements View.OnClickListener {
	private static final int PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_select_pic);
		UpdateSelfInfoActivity.initActionBar(this, "设置头像", backListener, null, null);
		findViewById(R.id.my_pic_gallery).setOnClickListener(this);
		findViewById(R.id.my_pic_camera).setOnClickListener(this);
		findViewById(R.id.my_pic_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.my_pic_gallery) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// The request code lets onActivityResult ignore results from other requests.
			startActivityForResult(intent, PICK_IMAGE);
		} else if (v.getId() == R.id.my_pic_camera) {
			Bitmap shot = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
			shot.eraseColor(0xffe08a3c);
			try {
				// returnPhoto is reached only after compress and close succeed; an IOException is
				// logged and the screen stays open.
				FileOutputStream out = new FileOutputStream(photoFile());
				shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				returnPhoto();
			} catch (IOException e) {
				SeuLogUtil.error(TAG, "保存照片失败", e);
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or a result without a content URI, does nothing and leaves this
		// screen open.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				FileOutputStream out = new FileOutputStream(photoFile());
				byte[] buffer = new byte[8192];
				int n;
				// Copies until read reports no more bytes; on an IOException the screen stays open
				// and nothing is returned.
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				out.close();
				returnPhoto();
			} catch (IOException e) {
				SeuLogUtil.error(TAG, "读取图片失败", e);
			}
		}
	}

	private File photoFile() {
		return new File(getFilesDir(), "head_photo.jpg");
	}

	private void returnPhoto() {
		Intent intent = new Intent();
		intent.putExtra("photoPath", photoFile().getAbsolutePath());
		setResult(RESULT_OK, intent);
		finish();
	}
}
