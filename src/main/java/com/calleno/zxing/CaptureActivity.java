/*
 * QR scanner screen. onResume opens the camera and registers this activity for preview frames; the
 * preview starts once both the camera and the surface exist, whichever comes second. Each frame's
 * luminance is handed to a QRCodeReader; the first successful decode sets isDecoded, which stops
 * further decoding and keeps the camera closed on later resumes. onPause always releases the
 * camera, and onDestroy frees the tone generator.
 */
package com.calleno.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.calleno.R;
import com.calleno.ui.base.BaseActivity;

import java.io.IOException;

/**
 * Scans a QR code from the camera preview. The decoded text is shown, a beep plays, and it is
 * returned as extra "result" with RESULT_OK; the screen closes 1.5 s later.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Milliseconds the decoded text stays on screen before finish.
	 */
	private static final long FINISH_DELAY = 1500;

	private SurfaceView surfaceView;
	private TextView txtResult;
	private Camera mCamera;
	/**
	 * Tracks the surface's lifetime so onResume knows whether it can start the preview at once.
	 */
	private boolean hasSurface = false;
	/**
	 * Once true, frames are ignored and onResume no longer reopens the camera, including during
	 * the delay before finish.
	 */
	private boolean isDecoded = false;
	private QRCodeReader mReader = new QRCodeReader();
	private ToneGenerator mToneGenerator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
	}

	@Override
	public void onInit() {
		setTitle("扫一扫");
		setUp();
	}

	@Override
	public void onFindViews() {
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		txtResult = (TextView) findViewById(R.id.txtResult);
	}

	@Override
	public void onInitViewData() {
		txtResult.setText("将二维码放入框内，即可自动扫描");
	}

	@Override
	public void onBindListener() {
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isDecoded) {
			return;
		}
		try {
			// Camera.open throws when the camera is busy or denied, so the failure is folded into
			// the null check below.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			showToast("无法打开相机");
			return;
		}
		mCamera.setPreviewCallback(this);
		// Without a surface yet, surfaceCreated starts the preview instead.
		if (hasSurface) {
			startPreview(surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// Nulled so surfaceCreated does not start a preview on a released camera.
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
		super.onDestroy();
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			showToast("无法打开相机");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (mCamera != null) {
			startPreview(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (isDecoded || data == null) {
			return;
		}
		// Read on every frame, since the preview size is whatever the camera was configured with.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The Y plane at the start of the frame is the luminance the reader needs.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = mReader.decode(bitmap);
			onDecoded(result.getText(), camera);
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		} finally {
			// The reader is reused across frames, so its state is cleared whether the decode
			// succeeded or not.
			mReader.reset();
		}
	}

	/**
	 * Runs on the thread that delivered the frame; the preview callback is removed so no further
	 * frames are decoded.
	 */
	private void onDecoded(String text, Camera camera) {
		isDecoded = true;
		camera.setPreviewCallback(null);
		txtResult.setText(text);
		beep();
		setResult(RESULT_OK, new Intent().putExtra("result", text));
		// Posted through the view so finish runs on the main thread after FINISH_DELAY.
		txtResult.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, FINISH_DELAY);
	}

	private void beep() {
		try {
			if (mToneGenerator == null) {
				// Created lazily on the first success, at volume 80 of 100, and reused; onDestroy
				// releases it.
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
			}
			// The tone lasts 150 ms.
			mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
		} catch (RuntimeException e) {
			// No audio: the scan still succeeds without the beep.
		}
	}

}
