package com.cymeza.monkeyufo.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.xml.sax.Attributes;

/** Represents a single animation belonging to a sprite type.
 * It might be a static state, not an animated flipbook of frames played back successively. */
public class Animation {
	/* Used when the attribute name isn't specified. */
	static final String[] DEFAULT_STATE_NAME = {"idle"};
	
	/** Up to the value, if frames is 3, the sprite sheet must be named (bitmap) + "_1"
	 * and so on (_2, _3).
	 * If there is just one frame there mustn't be the _1 at the end. */
	private String sBitmapResourceName;
	
	/**
	 * This is null until loadFrames runs, and unloadFrames sets it back to null after recycling.
	 */
	private Bitmap[] bmpFrames;
	boolean bHFlip;
	boolean bVFlip; 
	float fRotateAngle;
	int nNumFrames;
	boolean bIsLooping;
	String sName;
	
	SpriteType parentSpriteType;
	
	/** If there are multiple values in frame_duration, they must be space-separated. */
	long[] nFrameDuration;
	
	Animation(Attributes atts, SpriteType parentSpriteType) {
		this.parentSpriteType = parentSpriteType;
				
		sName = atts.getValue("name");
		if (sName == null) {
			//If no name is given, we set a default.
			sName = Animation.DEFAULT_STATE_NAME[0];
		}
		
		/* If any of the fields is invalid or a mandatory one is missing, a RuntimeException is thrown. */
		try {
			sBitmapResourceName = Utils.getAttribute(atts, "bitmap", sName, parentSpriteType.sName);
			final String sNumFrames = atts.getValue("frames");
			// A single frame always loops for 1000 ms; the looping and frame_duration attributes
			// are not read.
			if (sNumFrames == null || sNumFrames.equals("1")) {
				nNumFrames = 1;
				bIsLooping = true;
				nFrameDuration = new long[]{1000};
			} else {
				nNumFrames = Integer.valueOf(Utils.getAttribute(atts, "frames", sName, parentSpriteType.sName));
				// Boolean.valueOf is false for any text other than "true", ignoring case.
				bIsLooping = Boolean.valueOf(Utils.getAttribute(atts, "looping", sName, parentSpriteType.sName));
				final String[] asFrameDuration = Utils.getAttribute(atts, "frame_duration", sName, parentSpriteType.sName).split(" ");
				// Example: with frames=3, "100 200" is rejected, "100" gives every frame 100 ms,
				// and extra values beyond the frame count are ignored.
				if (asFrameDuration.length > 1 && asFrameDuration.length < nNumFrames) {
					throw new RuntimeException("Attribute 'frame_duration' in animation " + sName + " of sprite " + parentSpriteType.sName 
							+ " should have " + nNumFrames + " space-separated values. \n"
							+ "Currently it has only " + asFrameDuration.length + ".\n"
							+ "Or if you want the frames to have the same duration, just provide 1 value without spaces");
				}
				
				nFrameDuration = new long[nNumFrames];
				for (int nFrame = 0; nFrame < nNumFrames; ++nFrame) {
					if (asFrameDuration.length == 1) {
						nFrameDuration[nFrame] = Long.valueOf(asFrameDuration[0]);
					} else {
						nFrameDuration[nFrame] = Long.valueOf(asFrameDuration[nFrame]);
					}
				}
			}
			
			final String sHFlip = atts.getValue("hflip");
			if (sHFlip != null) {
				bHFlip = Boolean.valueOf(sHFlip);
			}
			final String sVFlip = atts.getValue("vflip");
			if (sVFlip != null) {
				bVFlip = Boolean.valueOf(sVFlip);
			}
			final String sRotateAngle = atts.getValue("rotate");
			if (sRotateAngle != null) {
				this.fRotateAngle = Float.valueOf(sRotateAngle);
			}
		} catch (Exception e) {
			// Every parse error is rethrown as a RuntimeException with the animation name, keeping
			// only the original message.
			throw new RuntimeException("Invalid attribute in animation " + sName + ": " + e.getMessage());
		}
	}
	
	public Bitmap getThumbnail (int nSize) {
		// Only frames loaded for this call are unloaded afterwards; frames loaded before it stay,
		// as the sprites of this animation still draw them.
		final boolean bWereLoaded = bmpFrames != null;
		bmpFrames = getFrames ();
		
		final float fRatio
			= (float)bmpFrames[0].getWidth() / bmpFrames[0].getHeight();
			
		int nThumbnailWidth = nSize;
		int nThumbnailHeight = nSize;
			
		//Keep the aspect ratio, fitting the longer side into nSize.
		if (fRatio >= 1.0f) {
			nThumbnailHeight = (int)(nThumbnailHeight / fRatio);
		}
		else {
			nThumbnailWidth = (int)(nThumbnailWidth * fRatio);
		}
		
		final Bitmap bmpThumbnail
			= Bitmap.createScaledBitmap(
					bmpFrames[0],
					nThumbnailWidth,
					nThumbnailHeight,
					false);// no filtering
		
		if (!bWereLoaded) {
			unloadFrames ();
		}
		
		return bmpThumbnail;
	}
	
	/** Load the bitmap for a given animation
	 * This must be synchronized since it can be called by multiple threads.
	 * The whole loading is synchronized, not only the check whether bmpFrames is null. */
	public void loadFrames() {
		// The lock is on the class, so loading is serialized across all animations, not just this
		// one.
		synchronized (Animation.class) {
		
			if (bmpFrames == null) {
				bmpFrames = new Bitmap[nNumFrames];
				
				if (1 == nNumFrames) {
					bmpFrames[0] = ResourcesManager.getInstance().getBitmap(sBitmapResourceName);
					if (bmpFrames[0] == null) {
						bmpFrames = null;
						throw new RuntimeException("Failed to load bimap " + sBitmapResourceName
								+ " for animation " + sName + " in sprite " + parentSpriteType.sName);
					}
				}
				else {
					for (int nFrame = 0; nFrame < nNumFrames; ++nFrame) {
						// Example: bitmap "walk" with 3 frames loads walk_1, walk_2 and walk_3.
						final String sResourceName = sBitmapResourceName + "_" + (nFrame + 1);
						bmpFrames[nFrame] = ResourcesManager.getInstance().getBitmap(sResourceName);
						if (bmpFrames[nFrame] == null) {
							bmpFrames = null;
							throw new RuntimeException("Failed to load bimap " + sResourceName
									+ " for animation " + sName + " in sprite " + parentSpriteType.sName);
						}
					}
				}
				
				// Transforms are applied in this order: horizontal flip, vertical flip, then
				// rotation.
				flipHorizontallyFramesIfNeeded();
				flipVerticallyFramesIfNeeded();
				rotateFramesIfNeeded();
			}
			
			//TODO: Verify that all the frames in the same animaton have the same size.
		}
	}
	
	private void flipHorizontallyFramesIfNeeded() {
		if (bHFlip) {
			for (int nFrame = 0; nFrame < nNumFrames; ++nFrame) {
				Bitmap originalBitmap = bmpFrames[nFrame];
				Matrix m = new Matrix();
				// Scaling by -1 maps x to -x; the translation by the width brings the image back
				// into 0..width.
				m.setScale(-1, 1);
				//We want to translate to the right, as much as the width of the flipped bitmap in its whole.
				m.postTranslate(originalBitmap.getWidth(), 0);
				Bitmap flippedBitmap
					= Bitmap.createBitmap(
							originalBitmap,
							0,
							0,
							originalBitmap.getWidth(),
							originalBitmap.getHeight(), 
							m,
							false);
		
				bmpFrames[nFrame] = flippedBitmap;
			}
		}
	}
	
	private void flipVerticallyFramesIfNeeded() {
		if (bVFlip) {
			for (int nFrame = 0; nFrame < nNumFrames; ++nFrame) {
				Bitmap originalBitmap = bmpFrames[nFrame];
				Matrix m = new Matrix();
				m.setScale(1, -1);
				//We want to translate down, as much as the height of the flipped bitmap in its whole.
				m.postTranslate(0, originalBitmap.getHeight());
				Bitmap flippedBitmap
					= Bitmap.createBitmap(
							originalBitmap,
							0,
							0,
							originalBitmap.getWidth(),
							originalBitmap.getHeight(), 
							m,
							false);
		
				bmpFrames[nFrame] = flippedBitmap;
			}
		}
	}
	
	private void rotateFramesIfNeeded() {
		// The angle is in degrees and the rotation is about the frame's center. For angles that
		// are not multiples of 90, the resulting bitmap grows to the rotated bounds.
		if (0.0f != this.fRotateAngle) {
			for (int nFrame = 0; nFrame < nNumFrames; ++nFrame) {
				Bitmap originalBitmap = bmpFrames[nFrame];
				Matrix m = new Matrix();
				m.setRotate(fRotateAngle, originalBitmap.getWidth()  / 2, originalBitmap.getHeight() / 2);
				Bitmap rotatedBitmap
					= Bitmap.createBitmap(
							originalBitmap,
							0,
							0, 
							originalBitmap.getWidth(),
							originalBitmap.getHeight(),
							m,
							false);
		
				bmpFrames[nFrame] = rotatedBitmap;
			}
		}
	}
	
	public void unloadFrames() {
		synchronized (Animation.class) {
		//TODO Do something to handle the case in which a bitmap is being used in multiple animations
		//or multiple sprite types, but when the other objects are unloading it we already destroyed it.
			for (Bitmap bmp : bmpFrames) {
				// The isRecycled check lets the same bitmap object appear more than once without
				// recycling it twice.
				if (!bmp.isRecycled ()) {
					bmp.recycle ();
				}
			}
			bmpFrames = null;
		}
	}
	
	public Bitmap[] getFrames () {
		// Locked like loadFrames, so no thread gets the array while another one is filling it.
		synchronized (Animation.class) {
			if (bmpFrames == null) {
				loadFrames ();
			}
			
			return bmpFrames;
		}
	}
}
