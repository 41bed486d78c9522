/*
 * Dialog for choosing where an image sits and how large it is, through two spinners whose
 * positions are the layout and size constants. The chosen values are copied out of the spinners on
 * every dismiss, so the caller reads getImageLayout and getImageSize after the dialog closes. For
 * video it hides both spinners and offers only confirm or cancel.
 */
package com.torbevio.blog.layouts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torbevio.blog.R;

public class ImageDialog extends Dialog implements View.OnClickListener {

	/**
	 * NO_LAYOUT and NO_IMAGE mark a deleted image; they lie outside the 0 to 3 range of the other
	 * constants.
	 */
	public final static int NO_LAYOUT = 100;
	public final static int LAYOUT_LEFT = 0;
	public final static int LAYOUT_RIGHT= 1;
	public final static int LAYOUT_CENTER= 2;
	public static final int NO_IMAGE = 100;
	public static final int MEDIUM_IMAGE = 0;
	public static final int LARGE_IMAGE = 1;
	public static final int SMALL_IMAGE = 2;
	public static final int XTRA_LARGE_IMAGE = 3;

	private int imageSize;
	private int imageLayout;
	private Spinner spinnerLayout;
	private Spinner spinnerSize;
	private boolean isVideo;
	
	public ImageDialog(Context context, boolean isVideo) {
		
		super(context);
		imageSize = MEDIUM_IMAGE;
		imageLayout = LAYOUT_LEFT;
		
		this.isVideo = isVideo;
		
		if (isVideo) {
			
			setTitle("Video settings");
		
		} else {
		
			setTitle("Change image settings");
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_list);
		
		Button btnOK = (Button) findViewById(R.id.btnOk);
		btnOK.setOnClickListener(this);
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		Button btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		
		spinnerLayout = (Spinner) findViewById(R.id.spinnerLayout);
		spinnerSize = (Spinner) findViewById(R.id.spinnerSize);
		
		// Shows the values set before the dialog was first shown. onCreate runs once, so setters
		// called later don't move the spinners.
		spinnerLayout.setSelection(imageLayout);
		spinnerSize.setSelection(imageSize);
	
		if (isVideo) {
		
			spinnerLayout.setVisibility(View.GONE);
			spinnerSize.setVisibility(View.GONE);
			findViewById(R.id.TextView01).setVisibility(View.GONE);
			
			TextView tv = (TextView) findViewById(R.id.TextView02);
			tv.setText("No special settings available for video posts. You can either confirm your selection or cancel it.\n");
		}
	}
	
	public int getImageSize() {
		
		return imageSize;
	}
	
	public int getImageLayout() {
		
		return imageLayout;
	}
	
	@Override
	public void dismiss() {

		super.dismiss();
		
		// Reads the spinners after every dismissal, including a cancel or the back key, so the
		// stored values always follow what the spinners show.
		imageLayout = spinnerLayout.getSelectedItemPosition();
		imageSize = spinnerSize.getSelectedItemPosition();
	}
	
	@Override
	public void onClick(View view) {
		
		if (view instanceof Button) {
			
			if (view.getTag().equals("cancel")) {
				
				// Put the spinners back, so that dismiss() keeps the settings given before.
				spinnerLayout.setSelection(imageLayout);
				spinnerSize.setSelection(imageSize);
			}
			
			dismiss();
			
			if (view.getTag().equals("delete")) {
				
				// Runs after dismiss, so these markers replace the spinner values that dismiss
				// just copied.
				imageLayout = NO_LAYOUT;
				imageSize = NO_IMAGE;
			}
		}
	}

	public void setImageLayout(int position) {
	
		this.imageLayout = position;
	}

	public void setImageSize(int position) {
		
		this.imageSize = position;
	}
}
