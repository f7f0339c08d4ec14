/*
 * Shows the QR image saved by the list screen in a square sized to 80 percent of the display
 * width, and raises screen brightness while open. onCreate decodes the private file named in the
 * "image" extra before binding views, since bindViews puts that bitmap on the ImageView; onDestroy
 * calls resetBrightness.
 */
package tw.org.zalbeto.app.android.netreg.Medication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.FileInputStream;

import tw.org.zalbeto.app.android.netreg.ActivityParent;
import tw.org.zalbeto.app.android.netreg.R;

public class M18_I03_QR extends ActivityParent implements View.OnClickListener {

	private ImageView	imageView;
	
	private Bitmap		bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.m18_i03_qr);
		
		loadImage();
		bindViews();
	}

    @Override
    protected void onDestroy() {

        super.onDestroy();

        BrightnessHelper.resetBrightness(this);
    }

    /**
	 * Load image
	 */
	private void loadImage() {

		Intent intent = getIntent();
		
		String imageName = intent.getStringExtra("image");
		
		try {
			
			// A missing or unreadable file is only logged, leaving bitmap null so no image is set.
			FileInputStream in = openFileInput(imageName);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bind views and set listener
	 */
	private void bindViews() {
		
		imageView = (ImageView) findViewById(R.id.image_qr);
		
		// Display size
		DisplayMetrics	displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		int	displayWidth = displayMetrics.widthPixels;
		
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		
		// For example, a 1080-pixel-wide display gives an 864 by 864 image view.
		int width = (int)(displayWidth * 0.8);
		
		layoutParams.height = width;
		layoutParams.width = width;
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		
		((Button) findViewById(R.id.btn_back)).setOnClickListener(this);

        applyBrightness();
	}

    public void applyBrightness() {

        boolean autoBrightness = BrightnessHelper.isAutoBrightness(
                getContentResolver());

        // When automatic brightness is on, the helper's reset runs before the fixed level is
        // applied.
        if (autoBrightness) {

            BrightnessHelper.resetBrightness(this);

        }

        // Level 255 is requested whether or not automatic brightness was on.
        BrightnessHelper.setBrightness(this, 255);

    }

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.btn_back)	{
			
			finish();
		}
	}
}
