/*
 * Turns a card into two PNG files, a full-size image and a thumbnail one third its size, by
 * filling a layout and drawing it. First a view is inflated and sized to the screen. Next it is
 * filled with the card's picture, logo and text, and then styled from a template found in storage,
 * the cloud or a default. syncBuildGraphic takes the screen size from storage and writes the files
 * on the calling thread. asyncBuildGraphic takes it from the display metrics and writes the files
 * on an AsyncTask. On success each path sends a card-updated event whose Bundle carries the card's
 * ID and NAME.
 */
package com.velrero.ecardflow.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caverock.androidsvg.SVG;
import com.soltevex.logger.Log;
import com.soltevex.storage.IStorage;
import com.velrero.ecardflow.Application;
import com.velrero.ecardflow.R;
import com.velrero.ecardflow.cloud.ParseModelHelper;
import com.velrero.ecardflow.dto.Card;
import com.velrero.ecardflow.dto.Template;
import com.velrero.ecardflow.system.FontManager;
import com.velrero.ecardflow.util.ImageCache;
import com.velrero.ecardflow.util.Images;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CardMakerHelper {
	
	/**
	 * Storage key for templates whose name passes ValidationHelper.isImageFile; the template name
	 * fills %s.
	 */
	private static final String STORAGE_LEGACY_PREFIX = "CARD_TPL_LEG:%s";
	private static final String TAG = CardMakerHelper.class.getName();
	
	/**
	 * Runs on the calling thread and locks the class, so two builds can't share the inflate, bind
	 * and draw steps. Because it inflates and draws views, it needs a thread where that is
	 * allowed.
	 */
	public static synchronized void syncBuildGraphic(Context context, Card card) {
		long t1 = System.currentTimeMillis();
    	IStorage storage = Application.getInstance().getLocalStorage();
    	
    	LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	View cardTemplate = li.inflate(R.layout.v2_card_template, null);
    	
		// The stored array is read as width at index 0 and height at index 1.
		Integer[] displaySize = storage.get("DISPLAY_METRICS");
		int width = displaySize[0];
		int height = displaySize[1];
		
		int measureWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		int measureHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		
		// This first pass gives the tree real sizes before any content is bound.
		cardTemplate.measure(measureWidth, measureHeight);
    	cardTemplate.layout(0, 0, cardTemplate.getMeasuredWidth(), cardTemplate.getMeasuredHeight());
		
		setCardInfo(cardTemplate, card);
		setCardLook(cardTemplate, card, true);
		
		// Measured and laid out again because setCardInfo and setCardLook change texts and set
		// views GONE. Without this pass, the drawing would use the sizes from before binding.
		cardTemplate.measure(measureWidth, measureHeight);
    	cardTemplate.layout(0, 0, cardTemplate.getMeasuredWidth(), cardTemplate.getMeasuredHeight());
    	
    	// view_body_body must have a non-zero laid-out size by now, because Bitmap.createBitmap
    	// throws on a zero width or height.
    	CardMakerHelper.syncBuildCardBitmap(cardTemplate, card);
    	
    	long t2 = System.currentTimeMillis();
    	Log.d(TAG, "syncBuildGraphic task time:" + (t2-t1));
	}
	
	/**
	 * Same steps as syncBuildGraphic, but the screen size comes from the context. The class lock
	 * covers only the view work, because the file writing is handed to a background task.
	 */
	public static synchronized void asyncBuildGraphic(Context context, Card card) {
		long t1 = System.currentTimeMillis();
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View cardTemplate = li.inflate(R.layout.v2_card_template, null);
		
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;
		
		Log.d(TAG, "width pixels :" + width);
		Log.d(TAG, "height pixels :" + height);
		
		int measureWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		int measureHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
		
		cardTemplate.measure(measureWidth, measureHeight);
		cardTemplate.layout(0, 0, cardTemplate.getMeasuredWidth(), cardTemplate.getMeasuredHeight());
		
		setCardInfo(cardTemplate, card);
		setCardLook(cardTemplate, card, true);
		
		cardTemplate.measure(measureWidth, measureHeight);
		cardTemplate.layout(0, 0, cardTemplate.getMeasuredWidth(), cardTemplate.getMeasuredHeight());
		
		CardMakerHelper.asyncBuildCardBitmap(cardTemplate, card);
		
		long t2 = System.currentTimeMillis();
		Log.d(TAG, "asyncBuildGraphic task time:" + (t2-t1));
	}
	
    /**
     * Any exception is logged and swallowed, so the caller gets no failure signal and the event is
     * simply not sent.
     */
    public static synchronized void syncBuildCardBitmap(final View v, Card card) {
    			
		Log.d(TAG, "Init->syncBuildCardBitmap");
		
		final FrameLayout rl = (FrameLayout)v.findViewById(R.id.view_body_body);
		
		final Bitmap cardBitmap = Bitmap.createBitmap(rl.getWidth(), rl.getHeight(), Bitmap.Config.ARGB_8888);
		Log.d(TAG, "Init->syncBuildCardBitmap 0");
		cardBitmap.setHasAlpha(true);
		cardBitmap.eraseColor(Color.TRANSPARENT);
		Canvas c = new Canvas(cardBitmap);
		
		// Clears the bitmap to full transparency, so areas the frame doesn't paint stay
		// see-through in the PNG.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawARGB(0, 0, 0, 0);
		
		Log.d(TAG, "Init->syncBuildCardBitmap 0.1");
		// The background drawable is painted first; then rl.draw paints the frame and its children
		// over it.
		Drawable background = rl.getBackground();
		if (background != null) {
			background.draw(c);
		}
		
		rl.draw(c);
		Log.d(TAG, "Init->syncBuildCardBitmap 0.2");
		
		String cardImagePath = ImageCache.getAbsolutePathCardImage(card);
		Log.d(TAG, "Init->syncBuildCardBitmap 1");
		String cardThumbnailPath = ImageCache.getAbsolutePathSmallCardImage(card);
		
		File cardImage = new File(cardImagePath);
		File cardThumbnail = new File(cardThumbnailPath);
		Log.d(TAG, "Init->syncBuildCardBitmap 2");
		
		try { 
			
			// The old files are deleted before the new streams are opened on the same paths.
			if(cardImage.exists()){
				cardImage.delete();
			}
			Log.d(TAG, "Init->syncBuildCardBitmap 3");
			
			if(cardThumbnail.exists()){
				cardThumbnail.delete();
			}
			Log.d(TAG, "Init->syncBuildCardBitmap 4");
			
			long t1 = System.currentTimeMillis();
			FileOutputStream cardImagefos = new FileOutputStream(cardImage);
			FileOutputStream cardThumbnailfos = new FileOutputStream(cardThumbnail);
			
			// PNG is lossless, so Android ignores the quality argument of 70.
			cardBitmap.compress(Bitmap.CompressFormat.PNG, 70, cardImagefos);
			Log.d(TAG, "Init->syncBuildCardBitmap 5");
			// The thumbnail is one third of the size in each dimension, with the fraction cut off.
			// For example, a 1080x1920 frame gives 360x640, and a width of 1000 gives 333.
			Bitmap cardThumbnailBitmap = Bitmap.createScaledBitmap(cardBitmap, (int)(cardBitmap.getWidth() / 3f), (int)(cardBitmap.getHeight() / 3f), true);
			// The full bitmap is recycled only after it has been written and scaled, since both
			// steps read its pixels.
			cardBitmap.recycle();
			Log.d(TAG, "Init->syncBuildCardBitmap 6");
			cardThumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 80, cardThumbnailfos);
			cardThumbnailBitmap.recycle();
			Log.d(TAG, "Init->syncBuildCardBitmap 7");
			cardImagefos.flush();
			cardThumbnailfos.flush();
			long t2 = System.currentTimeMillis();
			
			Bundle b = new Bundle();
			b.putInt("ID", card.getId());
			b.putString("NAME", card.getName());
			
			cardImagefos.close();
			cardThumbnailfos.close();
			
			// The event fires after both streams are flushed and closed, so listeners find
			// complete files.
			AppEventHelper.triggerGraphicReceivedCardUpdatedEvent(b);
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}

    }
    
    /**
     * Not synchronized. The frame is drawn to a bitmap here on the calling thread, and only
     * compression and file writing run in doInBackground. Later changes to the view therefore
     * don't reach the saved image.
     */
    public static void asyncBuildCardBitmap(final View v, final Card card) {
    			
		Log.d(TAG, "Init->asyncBuildCardBitmap");
		
		final FrameLayout rl = (FrameLayout)v.findViewById(R.id.view_body_body);
		Log.d(TAG, "1");
		final Bitmap cardBitmap = Images.viewToBitmap(rl);
		Log.d(TAG, "2");
		
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				String cardImagePath = ImageCache.getAbsolutePathCardImage(card);
				Log.d(TAG, "3");
				String cardThumbnailPath = ImageCache.getAbsolutePathSmallCardImage(card);
				Log.d(TAG, "4");
				File cardImage = new File(cardImagePath);
				Log.d(TAG, cardImagePath);
				File cardThumbnail = new File(cardThumbnailPath);
				Log.d(TAG, cardThumbnailPath);
				try { 
					
					if(cardImage.exists()){
						cardImage.delete();
					}
					if(cardThumbnail.exists()){
						cardThumbnail.delete();
					}
					
					long t1 = System.currentTimeMillis();
					Log.d(TAG, "5");
					FileOutputStream cardImagefos = new FileOutputStream(cardImage);
					Log.d(TAG, "6");
					FileOutputStream cardThumbnailfos = new FileOutputStream(cardThumbnail);
					Log.d(TAG, "7");
					// Quality 80 and 90 are ignored for PNG, as in the synchronous path.
					cardBitmap.compress(Bitmap.CompressFormat.PNG, 80, cardImagefos);
					Log.d(TAG, "8");
					Bitmap cardThumbnailBitmap = Bitmap.createScaledBitmap(cardBitmap, (int)(cardBitmap.getWidth() / 3f), (int)(cardBitmap.getHeight() / 3f), true);
					Log.d(TAG, "9");
					cardThumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 90, cardThumbnailfos);
					Log.d(TAG, "10");
					cardThumbnailBitmap.recycle();
					Log.d(TAG, "11");
					cardBitmap.recycle();
					Log.d(TAG, "12");
					long t2 = System.currentTimeMillis();
					
					Log.d(TAG, "asyncBuildCardBitmap task time:" + (t2-t1));
					
					Bundle b = new Bundle();
					b.putInt("ID", card.getId());
					b.putString("NAME", card.getName());
					AppEventHelper.triggerGraphicReceivedCardUpdatedEvent(b);
					
					cardImagefos.close();
					cardThumbnailfos.close();
				}catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		}.execute();

    }
   
    /**
     * Parses the template's bytes as SVG with AndroidSVG, renders them to a Picture and shows it
     * in card_background. Parse or render errors are logged and leave the image view unchanged.
     */
    private static void setSvgImage(Template cardTemplate, View v) {
    	Log.d(TAG, "Init->setSvgImage");
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(cardTemplate.getTemplate());
			SVG svg = SVG.getFromInputStream(bais);
			PictureDrawable pictureDrawable = new PictureDrawable(svg.renderToPicture());
			ImageView card_background = (ImageView)v.findViewById(R.id.card_background);
			// A software layer lets a PictureDrawable draw its Picture on hardware-accelerated
			// windows, where Canvas.drawPicture isn't supported before API 23.
			card_background.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			if(pictureDrawable != null){
				card_background.setImageDrawable(pictureDrawable);
			}else{
				Log.d(TAG, "pictureDrawable is null");
			}
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
    
    /**
     * Styles the text only and keeps the current background image.
     */
    public static void setCardLook(View v, Card card){
    	setCardLook(v, card, false);
    }
    
    /**
     * Templates are looked up in this order: the legacy key or "CARD_TPL_DEF:" plus the name, then
     * "CARD_CUSTOM_TPL:" plus the name, then ParseModelHelper.findCustomTemplate. If all of these
     * miss, the stored default is used. When force is true, the SVG background is set as well.
     */
    public static void setCardLook(View v, Card card, Boolean force){
    	
		IStorage storage = Application.getInstance().getLocalStorage();

		Template cardTemplate = null;
		
		String tplName = card.getTemplate();
		
		if(ValidationHelper.isImageFile(tplName)){
			//Es un legacy card
			cardTemplate = storage.get(String.format(STORAGE_LEGACY_PREFIX, card.getTemplate()));
		}else{
			cardTemplate = storage.get("CARD_TPL_DEF:" + card.getTemplate());
		}
		
		if (cardTemplate == null) {
			Log.d(TAG, "Revisamos si es un custom template y ha sido descargado antes");
			// Revisamos si es un custom template y ha sido descargado antes
			cardTemplate = storage.get("CARD_CUSTOM_TPL:" + card.getTemplate());
			
			if (cardTemplate == null) {
				Log.d(TAG, "Si es nuevo se descarga");
				// Si es nuevo se descarga
				cardTemplate = ParseModelHelper.findCustomTemplate(card);
				
				if(cardTemplate == null){
					Log.d(TAG, "Si no está en la nube, solo se retorna uno por defecto.");
					// The default must be present in storage, because cardTemplate is dereferenced
					// below through getFont and getFontColor.
					cardTemplate = storage.get("CARD_TPL_DEF:gray_template_15.svg");
					Log.d(TAG, "cardTemplate is null");
				}else{
					Log.d(TAG, "Está en la nube, se guarda.");
					// The fetched template is saved under its own name. So the next call finds it
					// under the CARD_CUSTOM_TPL key only if that name equals card.getTemplate().
					storage.save("CARD_CUSTOM_TPL:" + cardTemplate.getTemplateName(), cardTemplate);
				}
			}
		}
		
		Log.d(TAG, "Building card with template CARD_TPL_DEF:" + card.getTemplate());
		
		if (force){
			setSvgImage(cardTemplate, v);
		}
		
		// One typeface and one color go to all four text views. Color.parseColor throws
		// IllegalArgumentException for a string it can't parse, such as a hex value without '#'.
		Typeface font = FontManager.getCachedTypeface(cardTemplate.getFont());
		String color = cardTemplate.getFontColor();
		
		TextView tv = (TextView)v.findViewById(R.id.person_name);
		tv.setTypeface(font);
		tv.setTextColor(Color.parseColor(color));
		
		tv = (TextView)v.findViewById(R.id.person_profession);
		tv.setTypeface(font);
		tv.setTextColor(Color.parseColor(color));
		
		tv = (TextView)v.findViewById(R.id.person_role);
		tv.setTypeface(font);
		tv.setTextColor(Color.parseColor(color));
		
		tv = (TextView)v.findViewById(R.id.person_email);
		tv.setTypeface(font);
		tv.setTextColor(Color.parseColor(color));
		
		
    }
    
    /**
     * A null card leaves the view untouched. A missing or undecodable picture or logo makes its
     * view INVISIBLE, which keeps its space. An empty profession or role makes its view GONE,
     * which collapses it.
     */
    public static void setCardInfo(View v, Card card) {
		if (card != null) {
			Resources res = Application.getInstance().getResources();
			Drawable image;
			byte[] binaryImage = card.getPicture();
			ImageView iv = (ImageView)v.findViewById(R.id.person_image);
			if (binaryImage != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(binaryImage, 0, binaryImage.length);
				if (bitmap != null) {
					Bitmap circularBitmap = Images.circularCrop(bitmap);
					// The drawable wraps circularBitmap, and only the decoded source bitmap is
					// recycled.
					image = new BitmapDrawable(res, circularBitmap);
					bitmap.recycle();
					iv.setImageDrawable(image);
				} else {
					Log.d(TAG, "WTF!! decoding picture image from cloud is null!");
					iv.setVisibility(View.INVISIBLE);
				}
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
			
			binaryImage = card.getLogo();
			iv = (ImageView)v.findViewById(R.id.logo_image);
			if (binaryImage != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(binaryImage, 0, binaryImage.length);
				if (bitmap != null) {
					Bitmap circularBitmap = Images.circularCrop(bitmap);
					image = new BitmapDrawable(res, circularBitmap);
					bitmap.recycle();
					iv.setImageDrawable(image);
				} else {
					Log.d(TAG, "WTF!! decoding logo image from cloud is null!");
					iv.setVisibility(View.INVISIBLE);
				}
			} else {
				iv.setVisibility(View.INVISIBLE);
			}
			
			TextView tv = (TextView)v.findViewById(R.id.person_name);
			// With a null name the layout's existing text stays; the email is handled the same way
			// below.
			if (card.getName() != null) {
				tv.setText(card.getName());
			}
			
			tv = (TextView)v.findViewById(R.id.person_profession);
			// Text of only whitespace counts as empty: "  " trims to "" and hides the view.
			if (card.getProfession() != null && !card.getProfession().trim().isEmpty()) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(card.getProfession());
			} else {
				tv.setVisibility(View.GONE);
			}
			
			tv = (TextView)v.findViewById(R.id.person_role);
			if (card.getRole() != null && !card.getRole().trim().isEmpty()) {
				tv.setVisibility(View.VISIBLE);
				tv.setText(card.getRole());
				Log.d(TAG, "setting R.id.person_role to visible");
			} else {
				tv.setVisibility(View.GONE);
				Log.d(TAG, "setting R.id.person_role to gone");
			}
			
			tv = (TextView)v.findViewById(R.id.person_email);
			if (card.getEmail() != null) {
				tv.setText(card.getEmail());
			}
		}
    }
}
