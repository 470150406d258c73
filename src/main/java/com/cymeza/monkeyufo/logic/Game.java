/*
 * Runs one level of the lander game: it loads the level from an XML savegame, advances and draws
 * the world each frame, turns touches or device tilt into engine thrust, and writes the state back
 * as XML. loadState drives a SAX parse through SaveGameLoader, which clears and refills world,
 * players and levelMetadata; it then binds the first player to the world's lander and collects one
 * control button per engine. render, update, onTouchEvent, onScreenResized, loadState and
 * saveState lock on the Game instance, so frames and input never see a half-loaded world. Static
 * fields hold settings shared by every game: engine power, difficulty, shadow mode and the
 * zero-tilt calibration.
 */
package com.cymeza.monkeyufo.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.cymeza.monkeyufo.App;
import com.cymeza.monkeyufo.Bitmaps;
import com.cymeza.monkeyufo.R;
import com.cymeza.monkeyufo.engine.GameInterface;
import com.cymeza.monkeyufo.engine.Sprite;
import com.cymeza.monkeyufo.engine.Utils;
import com.cymeza.monkeyufo.engine.physics.Vector2D;
import com.cymeza.monkeyufo.entities.JetEngine;
import com.cymeza.monkeyufo.entities.Lander;
import com.cymeza.monkeyufo.entities.Player;
import com.cymeza.monkeyufo.entities.World;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class Game implements GameInterface {

	public interface State {
		int RUNNING = 0;
		int GAME_OVER = 1;
		int LEVEL_WON = 2;
		
		int NUM_OF = 3;
	}
	/**
	 * Starts as RUNNING, and only update changes it, to GAME_OVER or LEVEL_WON; hasEnded reports
	 * any value other than RUNNING.
	 */
	int nState = State.RUNNING;
	
	/**
	 * Set by loadState to players.get(0) and bound to the world's lander, so its score is the one
	 * shown on the HUD.
	 */
	Player playerOnThisDevice; 
		
	/**
	 * Multiplies every button press and every processed tilt, so it caps the thrust a single
	 * control can request.
	 */
	public static float fEnginePower = 1.0f;
	/**
	 * One button per engine, in the order getEngines returns them; null until a load succeeds.
	 */
	EngineControlButton[] engineControlButtons;

	/**
	 * Zero-tilt calibration subtracted from every reading in onDeviceTilted; replaced by
	 * setZeroTiltFromAccelerometerEvent, which also saves it to preferences.
	 */
	public static float fZeroDeviceTiltX = 0.0f;
	public static float fZeroDeviceTiltY = 6.0f;
	private static final float ACCELEROMETER_INDICATOR_RADIUS = 30.0f;
	/**
	 * Filled each time the indicator is drawn, and onTouchEvent hit-tests taps against it; until
	 * the first draw it is all zeros.
	 */
	private RectF rectAccelerometerIndicator = new RectF();
	/**
	 * Last processed tilt: written by onDeviceTilted and read by the indicator marker.
	 */
	private Vector2D vTiltDirection = new Vector2D();

	public static boolean bIsShadowModeOn = false;
	public static int nGameDifficulty = Constants.GameDifficulty.MEDIUM;

	ArrayList<Player> players 		= new ArrayList<Player>();
	World world;
	long nDurationMsec;


	/**
	 * Attributes of the root savegame tag; the constructor reads the same names that serialize
	 * writes, so a saved level loads back with the same values.
	 */
	public static class LevelMetadata {
		public String sLevelName 					= "Untitled level";
		public String sLevelAuthor					= "Unknown author";
		public Calendar levelCreationDate 			= new GregorianCalendar();
		public int[] scoreForAward					= new int[Constants.LevelAward.NUM_OF];
		public int nMusicStyle						= Constants.MusicStyle.DAY;
		public int nAllowedControlsMode				= Constants.AllowedControlsMode.ALL;
		public int nAllowedDifficulty				= Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED;	// -1 means all difficulties are allowed
		
		public LevelMetadata() { }
		/**
		 * level_name, level_author, creation_date and one score_for_ attribute per award are
		 * required and throw RuntimeException when absent; music_style, allowed_controls_mode and
		 * allowed_difficulty are optional and keep the field defaults. A non-numeric date or score
		 * makes valueOf throw NumberFormatException.
		 */
		public LevelMetadata(Attributes atts) {
			String sLevelName = atts.getValue("level_name");
			if (sLevelName == null)
				throw new RuntimeException("level_name attribute is missing in savegame!");
			this.sLevelName = sLevelName;
			
			String sLevelAuthor = atts.getValue("level_author");
			if (sLevelAuthor == null)
				throw new RuntimeException("level_author attribute is missing in savegame!");
			this.sLevelAuthor = sLevelAuthor;
			
			String sLevelCreationDate = atts.getValue("creation_date");
			if (sLevelCreationDate == null)
				throw new RuntimeException("creation_date attribute is missing in savegame!");
			levelCreationDate = new GregorianCalendar();
			// creation_date holds epoch milliseconds, the same form serialize writes.
			levelCreationDate.setTimeInMillis(Long.valueOf(sLevelCreationDate));

			for (int nAward = Constants.LevelAward.BRONZE; nAward < Constants.LevelAward.NUM_OF; ++nAward) {
				String sScoreForAward = atts.getValue("score_for_" + Constants.LevelAward.STR[nAward]);
				if (sScoreForAward == null)
					throw new RuntimeException("score_for_" + Constants.LevelAward.STR[nAward] + " attribute is missing in savegame!");
				scoreForAward[nAward] = Integer.valueOf(sScoreForAward);
			}

			String sMusicStyle = atts.getValue("music_style");
			if (sMusicStyle != null) {
				// The text name is looked up in the STR table and the stored value is its index; a
				// -1 result is rejected as an unknown name.
				nMusicStyle = Utils.getIndexIn(Constants.MusicStyle.STR, sMusicStyle);
				
				if (-1 == nMusicStyle)
					throw new RuntimeException("Invalid value '" + sMusicStyle + "' for music_style!");
			}
			
			String sAllowedControlsMode = atts.getValue("allowed_controls_mode");
			if (sAllowedControlsMode != null) {
				nAllowedControlsMode = Utils.getIndexIn(Constants.AllowedControlsMode.STR, sAllowedControlsMode);
				
				if (-1 == nAllowedControlsMode)
					throw new RuntimeException("Invalid value '" + sAllowedControlsMode + "' for allowed_controls_mode!");
			}

			String sAllowedDifficulty = atts.getValue("allowed_difficulty");
			if (sAllowedDifficulty != null) {
				// The word "all" is stored as ANY_DIFFICULTY_ALLOWED; any other value must be a
				// name in GameDifficulty.STR.
				if (sAllowedDifficulty.equals("all"))	{
					nAllowedDifficulty = Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED;
				}
				else {
					nAllowedDifficulty = Utils.getIndexIn(Constants.GameDifficulty.STR, sAllowedDifficulty);
					if (-1 == nAllowedDifficulty)
						throw new RuntimeException("Invalid value '" + sAllowedDifficulty + "' for allowed_difficulty!");
				}
			}
		}

		/**
		 * Writes every attribute, optional ones included, using the constructor's names and award
		 * loop, so each attribute the constructor requires is present.
		 */
		void serialize(XmlSerializer xs) throws Exception {
			
			xs.attribute(null, "level_name", sLevelName);
			xs.attribute(null, "level_author", sLevelAuthor);
			xs.attribute(null, "creation_date", "" + levelCreationDate.getTimeInMillis());

			for (int nAward = Constants.LevelAward.BRONZE; nAward < Constants.LevelAward.NUM_OF; ++nAward) {
				xs.attribute(null, "score_for_" + Constants.LevelAward.STR[nAward], "" + scoreForAward[nAward]);
			}
			
			xs.attribute(null, "music_style", Constants.MusicStyle.STR[nMusicStyle]);
			xs.attribute(null, "allowed_controls_mode", Constants.AllowedControlsMode.STR[nAllowedControlsMode]);
			xs.attribute(null, "allowed_difficulty", "" + 
					(nAllowedDifficulty == Constants.GameDifficulty.ANY_DIFFICULTY_ALLOWED ?
					"all" :
					Constants.GameDifficulty.STR[nAllowedDifficulty]));
		}
	}
	
	public LevelMetadata levelMetadata;
	
	/**
	 * Construction depends on loadState. If parsing fails, the constructor throws.
	 */
	public Game(InputStream is) {
		// loadState fills every field this object needs, so a Game never exists with a failed
		// load; the parse error comes out as a RuntimeException.
		loadState(is);
	}
	
	@Override
	public void render(Canvas canvas) {

		// render can run before a level is loaded or without a canvas; both cases draw nothing.
		if (canvas != null) {
			synchronized(this) {
				if (world != null) {
					world.updateSize(canvas);		// canvas size may change between frames (e.g. on rotation)
					// The camera is updated before the world is drawn and the border after it,
					// ahead of the outside area and border drawing; everything after the world
					// render is painted on top of it.
					world.updateCamera();
					world.render(canvas, true, bIsShadowModeOn);
					world.updateBorder();
					world.renderOutsideWorld(canvas, true);
					world.renderBorder(canvas);
					world.renderFuel(canvas);
					world.renderHP(canvas);
					world.renderPlatformLockStatus(canvas);
					world.renderLanderBuffs(canvas);

					
					// Worked example at fGlobalScaling 2.0: nMargin is 8, the first award row
					// starts at y 84, each score is drawn at x 16 plus the award bitmap width, and
					// each row moves down by 8 plus that bitmap's height.
					final int nMargin = (int)(4.0f*App.fGlobalScaling);
					// The per-award score column is shown only on IMPOSSIBLE difficulty.
					if (nGameDifficulty == Constants.GameDifficulty.IMPOSSIBLE) {
						int nAwardTop = (int)(40.0f*App.fGlobalScaling+4.0f);
						
						for (int nAward = Constants.LevelAward.BRONZE; nAward < Constants.LevelAward.NUM_OF; ++nAward) {
							canvas.drawBitmap(Bitmaps.abmpSmallAward[nAward], nMargin, nAwardTop, Bitmaps.paint);
							Bitmaps.drawSmallInt(levelMetadata.scoreForAward[nAward], canvas,
									nMargin+nMargin+Bitmaps.abmpSmallAward[nAward].getWidth(), nAwardTop);
							
							nAwardTop += nMargin+Bitmaps.abmpSmallAward[nAward].getHeight();
						}
					}

					FloatingScores.getInstance().render(canvas);

					// Tilt control shows the calibration circle in place of the engine buttons,
					// matching the split in onTouchEvent.
					if (App.bUseAccelerometer) {
						drawAccelerometerIndicator(canvas);
					}
					else {
						for (EngineControlButton engineBtn : engineControlButtons)
							engineBtn.render(canvas);
					}
					
					// The score is drawn at 50 by 4 scaled pixels; only the local player's score
					// is shown.
					final int nScoreRtMargin = (int)(50.0f*App.fGlobalScaling);
					final int nYMargin = (int)(4.0f*App.fGlobalScaling);
					Bitmaps.drawInt(playerOnThisDevice.getScore(), canvas, nScoreRtMargin, nYMargin);
				}
			}
		}
	}
	
	/**
	 * Draws a crosshair inside a circle of radius 30 scaled pixels, 5 scaled pixels from the left
	 * and bottom edges. At scale 1 on a 480-pixel-high canvas the box spans x 5 to 65 and y 415 to
	 * 475, with its center at 35, 445; a tilt x of 0.5 puts the marker at 35 - 15 = 20.
	 */
	private void drawAccelerometerIndicator(Canvas canvas) {
		final float fScaledIndicatorRadius = ACCELEROMETER_INDICATOR_RADIUS*App.fGlobalScaling;
		float	fIndicatorPosX = 5.0f*App.fGlobalScaling;
		float	fIndicatorPosY = canvas.getHeight()-2.0f*fScaledIndicatorRadius-5.0f*App.fGlobalScaling;
		float	fIndicatorCenterX = fIndicatorPosX+fScaledIndicatorRadius;
		float	fIndicatorCenterY = fIndicatorPosY+fScaledIndicatorRadius;
		float	fIndicatorRight = fIndicatorPosX+2.0f*fScaledIndicatorRadius;
		float	fIndicatorBottom = fIndicatorPosY+2.0f*fScaledIndicatorRadius;
		
		// draw crosshair
		Paint paintLine;
		// Light lines on a dark background and dark lines on a light one, so the indicator stays
		// visible.
		if (Sprite.isColorDark(world.nColorBG))
			paintLine = Sprite.paintWaypointLight;
		else
			paintLine = Sprite.paintWaypointDark;
		canvas.drawLine(fIndicatorPosX, fIndicatorCenterY, fIndicatorRight, fIndicatorCenterY, paintLine);
		canvas.drawLine(fIndicatorCenterX, fIndicatorPosY, fIndicatorCenterX, fIndicatorBottom, paintLine);
		
		// draw circle
		rectAccelerometerIndicator.left = fIndicatorPosX;
		// Kept in the field so a later tap in onTouchEvent can be hit-tested against the circle.
		rectAccelerometerIndicator.top = fIndicatorPosY;
		rectAccelerometerIndicator.right = fIndicatorRight;
		rectAccelerometerIndicator.bottom = fIndicatorBottom;
		canvas.drawOval(rectAccelerometerIndicator, paintLine);

		// draw current tilt marker
		Paint paintMarker;
		if (Sprite.isColorDark(world.nColorBG))
			paintMarker = Sprite.paintSelectedWaypointLight;
		else
			paintMarker = Sprite.paintSelectedWaypointDark;
		
		// The marker is offset from the center by the tilt vector times the radius, with the sign
		// reversed on both axes.
		fIndicatorPosX = -vTiltDirection.x*fScaledIndicatorRadius+fIndicatorCenterX;
		fIndicatorPosY = -vTiltDirection.y*fScaledIndicatorRadius+fIndicatorCenterY;
		final float	fMarkerRadius = 2.0f;
		// A square of half-side 2 scaled pixels around the marker point.
		RectF rectMarker = new RectF(fIndicatorPosX-fMarkerRadius*App.fGlobalScaling, 
				fIndicatorPosY-fMarkerRadius*App.fGlobalScaling,
				fIndicatorPosX+fMarkerRadius*App.fGlobalScaling,
				fIndicatorPosY+fMarkerRadius*App.fGlobalScaling);
		canvas.drawRect(rectMarker, paintMarker);
	}

	@Override
	public void update(long nMsecSinceLastUpdate) {
		// Advances the world, then reads the lander's state to decide whether the level is over.
		synchronized(this) {
			if (world != null) {
				world.update(nMsecSinceLastUpdate);
				FloatingScores.getInstance().update();
				
				//GUI triggers
				final Lander lander = world.getLander();
				// A dead lander ends the game and a cheering one wins the level; both stop the
				// floating scores.
				if (lander.getState() == Lander.State.DEAD) {
					nState = State.GAME_OVER;
					FloatingScores.getInstance().stop();
				}
				else if (lander.getState() == Lander.State.CHEERING) {
					nState = State.LEVEL_WON;
					FloatingScores.getInstance().stop();
				}
			}
		}
	}
	
	public Player getPlayerOnThisDevice() {
		return playerOnThisDevice;
	}
	
	@Override
	public void onGameEnded() {
	}
	
	@Override
	public void onScreenResized(int nNewWidth, int nNewHeight) {
		// Buttons are moved to their new screen positions as well as the world, so touch hit-tests
		// follow the new layout.
		synchronized(this) {
			if (world != null)
				world.onScreenResized(nNewWidth, nNewHeight);
			
			if (engineControlButtons != null)
				for (EngineControlButton engineBtn : engineControlButtons)
					engineBtn.updateScreenPos(nNewWidth, nNewHeight);
		}
	}
	
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Input is handled only while RUNNING, but true is returned in every case, so the view
		// consumes all events.
		synchronized(this) {
			
			final int action = event.getAction();
			// The mask removes the pointer index so multi-touch actions match the switch cases.
			final int actionCode = action & MotionEvent.ACTION_MASK;
			
			if (nState == State.RUNNING) {
				switch (actionCode) {
				case MotionEvent.ACTION_DOWN:{
					final int x = (int) event.getX(); 
					final int y = (int) event.getY(); 
					
					// A tap inside the indicator circle, edges included, recalibrates zero tilt;
					// engine buttons use half-open rectangles instead.
					if (App.bUseAccelerometer) {
						if (x >= rectAccelerometerIndicator.left && x <= rectAccelerometerIndicator.right 
						 && y >= rectAccelerometerIndicator.top && y <= rectAccelerometerIndicator.bottom) {
							setCurDeviceTiltAsZero();
						}
					}
					else {
						if (engineControlButtons != null) {
							for (EngineControlButton engineBtn : engineControlButtons) {
								Rect rect = engineBtn.getTouchableArea();
						
								if (x >= rect.left && x < rect.right 
								 && y >= rect.top && y < rect.bottom) {
									// Every button under the finger is pressed, so overlapping
									// buttons fire together.
									engineBtn.press(fEnginePower);
								}
							}
						}
					}
					break; }
					
				case MotionEvent.ACTION_POINTER_DOWN: {
					if (!App.bUseAccelerometer) {
						if (engineControlButtons != null) {
							// The pointer index sits in bits 8 to 15 of the action.
							final int pointerIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; 
							final int x = (int) event.getX(pointerIndex); 
							final int y = (int) event.getY(pointerIndex); 
							for (EngineControlButton engineBtn : engineControlButtons) {
								Rect rect = engineBtn.getTouchableArea();
						
								if (x >= rect.left && x < rect.right 
								 && y >= rect.top && y < rect.bottom) {
									engineBtn.press(fEnginePower);
								}
							}
						}
					}
					break; }

				// On a move, every pointer is tested against every button: a button with any
				// finger on it is pressed, and every other button is released, so a finger sliding
				// off a button lets it go.
				case MotionEvent.ACTION_MOVE: {
					if (!App.bUseAccelerometer) {
						if (engineControlButtons != null) {
							// Flags are cleared first so a button no finger covers any more ends
							// up released below.
							for (EngineControlButton engineBtn : engineControlButtons)
								engineBtn.bIsUnderDrag = false;
							
							final int nPointers = event.getPointerCount();
							for (int i = 0; i < nPointers; ++i) {
								final int x = (int) event.getX(i); 
								final int y = (int) event.getY(i); 
								
								for (EngineControlButton engineBtn : engineControlButtons) {
									Rect rect = engineBtn.getTouchableArea();
							
									if (x >= rect.left && x < rect.right 
									 && y >= rect.top && y < rect.bottom) {
										engineBtn.bIsUnderDrag = true;
										// Pressure is set here and press is also called below with
										// the same power.
										engineBtn.fPressure = fEnginePower;
									}
								}
							}

							for (EngineControlButton engineBtn : engineControlButtons) {
								if (engineBtn.bIsUnderDrag)
									engineBtn.press(fEnginePower);
								else
									engineBtn.release();
							}
						}
					}
					break; }

				// getX and getY read the first pointer; only buttons under it are released.
				case MotionEvent.ACTION_UP:
					if (!App.bUseAccelerometer) {
						if (engineControlButtons != null) {
							final int x = (int) event.getX(); 
							final int y = (int) event.getY(); 
							
							for (EngineControlButton engineBtn : engineControlButtons) {
								Rect rect = engineBtn.getTouchableArea();
						
								if (x >= rect.left && x < rect.right 
								 && y >= rect.top && y < rect.bottom) {
									engineBtn.release();
								}
							}
						}
					}
					break;

				case MotionEvent.ACTION_POINTER_UP: {
					if (!App.bUseAccelerometer) {
						if (engineControlButtons != null) {
							// Same extraction of the pointer index as for ACTION_POINTER_DOWN.
							final int pointerIndex = action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT; 
							final int x = (int) event.getX(pointerIndex); 
							final int y = (int) event.getY(pointerIndex); 
							
							for (EngineControlButton engineBtn : engineControlButtons) {
								Rect rect = engineBtn.getTouchableArea();
						
								if (x >= rect.left && x < rect.right 
								 && y >= rect.top && y < rect.bottom) {
									engineBtn.release();
								}
							}
						}
					}
					break; }
					
				case MotionEvent.ACTION_CANCEL:
					break;
				}
			}
			
			return true;
		}
	}
	
	@Override
	public void onDeviceTilted(float fAngleX, float fAngleY) {		
		// Worked example with zero tilt 0, 6 and a reading of 2, 9: X stays 2 and Y becomes 3,
		// then -3; if both pass the threshold they are divided by 4 to 0.5 and -0.75, and at
		// engine power 1.0 that is the stored vector.
		fAngleY -= fZeroDeviceTiltY;
		fAngleX -= fZeroDeviceTiltX;
		
		// The Y offset's sign is reversed before any further scaling.
		fAngleY = -fAngleY;
		
		// ignore small tilts
		if (Math.abs(fAngleX) < Constants.MIN_TILT_ANGLE_TO_DETECT)
			fAngleX = 0.0f;
		if (Math.abs(fAngleY) < Constants.MIN_TILT_ANGLE_TO_DETECT)
			fAngleY = 0.0f;
		
		fAngleX /= 4.0f;
		fAngleY /= 4.0f;
		
		fAngleX *= fEnginePower; 
		fAngleY *= fEnginePower; 
		
		vTiltDirection.x = fAngleX;
		vTiltDirection.y = fAngleY;
		
		// Each engine's thrust is the projection of the tilt on its facing; with tilt 0.5, -0.75
		// an engine facing 0, -1 gets press(0.75), and any engine with a dot product of zero or
		// less is released.
		if (engineControlButtons != null) {
			for (EngineControlButton engineBtn : engineControlButtons) {
				final Vector2D vFacing = engineBtn.controlledEngine.getFacing();
				final float fDotProduct = Vector2D.dotProduct(vTiltDirection, vFacing);
				
				if (fDotProduct <= 0.0f)
					engineBtn.release();
				else
					engineBtn.press(fDotProduct);
			}
		}
	}
	
	@Override
	public void loadState(InputStream is) {
		synchronized(this) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();		
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
		
				sp.parse(new InputSource(is), new SaveGameLoader());
				
				world.verifyContents();
				
				// endDocument has already rejected a file with no players, so index 0 exists.
				playerOnThisDevice = players.get(0);
				playerOnThisDevice.setLander(world.getLander());
		
				// initialize engine control buttons
				JetEngine[] jetEngines = playerOnThisDevice.getLander().getEngines();
				engineControlButtons = new EngineControlButton[jetEngines.length];
				for (int nEngine = 0; nEngine < jetEngines.length; ++nEngine) {
					engineControlButtons[nEngine] = jetEngines[nEngine].getControlButton();
				}
				
				// Stops any floating scores still running from before this load.
				FloatingScores.getInstance().stop();
			}
			catch (Exception e) {
				if (e != null)
					e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}


	@Override
	public void saveState(OutputStream os) {
		synchronized(this) {
			XmlSerializer xs = Xml.newSerializer();
			try {
				xs.setOutput(os, "UTF-8");
				xs.startDocument(null, true);
				xs.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
				xs.startTag(null, "savegame");
		
				levelMetadata.serialize(xs);
				
				for (Player player : players)
					player.serialize(xs);
				
				world.serialize(xs);
		
				xs.endTag(null, "savegame");
				xs.endDocument();
				xs.flush();
				os.close();
			}
			catch (Exception e) {
				if (e != null)
					e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}
		
	@Override
	public boolean hasEnded() {
		return nState != State.RUNNING;
	}
	
	public int getState() {
		return nState;
	}

	
	/**
	 * event.values[0]: Acceleration minus Gx on the x-axis
	 * event.values[1]: Acceleration minus Gy on the y-axis
	 * event.values[2]: Acceleration minus Gz on the z-axis
	 */
	
	private static SensorEventListener accelerometerSetupListener = null;
	
	// takes the next accelerometer reading as the zero tilt
	public static void setCurDeviceTiltAsZero() {
		// Any listener left waiting from an earlier call is unregistered first, so at most one
		// calibration listener is registered; any failure is only logged.
		try {
			SensorManager sensorManager = (SensorManager)App.getContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometerSetupListener != null)
				sensorManager.unregisterListener(accelerometerSetupListener);

			// One-shot listener: the first reading becomes the zero tilt, then the listener
			// unregisters itself and clears the field.
			accelerometerSetupListener = new SensorEventListener() {
				@Override
				@SuppressLint("NewApi")
				public void onSensorChanged(SensorEvent event) {
					Game.setZeroTiltFromAccelerometerEvent(event);
					
					if (accelerometerSetupListener != null) {
						SensorManager sensorManager = (SensorManager)App.getContext().getSystemService(Context.SENSOR_SERVICE);
						sensorManager.unregisterListener(accelerometerSetupListener);
						accelerometerSetupListener = null;
					}
				}
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
				}
			};

			sensorManager.registerListener(accelerometerSetupListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
		catch (final Throwable e) {
			if (e != null)
				Log.e("MonkeyUFO", "error: " + e.getMessage());
		}
	}
	
    @SuppressLint("NewApi")
	private static void setZeroTiltFromAccelerometerEvent(SensorEvent event) {
		// Display.getRotation needs Froyo or later; on older systems or other sensor types the
		// reading is ignored and the calibration stays unchanged.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();

			float fAngleX = 0.0f;
			float fAngleY = 0.0f;
			
			// compensate the display rotation
			switch (display.getRotation()) {
			// Sensor axes are remapped to screen axes for the current rotation; for example, at
			// ROTATION_90 a reading of 3, -2 gives X 2 and Y 3.
			case Surface.ROTATION_0:
				fAngleX = event.values[0];
				fAngleY = event.values[1];
				break;
			case Surface.ROTATION_90:
				fAngleX = -event.values[1];
				fAngleY = event.values[0];
				break;
			case Surface.ROTATION_180:
				fAngleX = -event.values[0];
				fAngleY = -event.values[1];
				break;
			case Surface.ROTATION_270:
				fAngleX = event.values[1];
				fAngleY = -event.values[0];
				break;
			}
			
			fZeroDeviceTiltX = fAngleX;
			fZeroDeviceTiltY = fAngleY;

			// Stored under ZERO_DEVICE_TILT_X and ZERO_DEVICE_TILT_Y in PREFS; commit writes
			// before returning, then a toast confirms the change.
			SharedPreferences prefs = App.getContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putFloat("ZERO_DEVICE_TILT_X", fZeroDeviceTiltX);
			edit.putFloat("ZERO_DEVICE_TILT_Y", fZeroDeviceTiltY);
			edit.commit();

			Toast.makeText(App.getContext(), R.string.STR_ZERO_TILT_SET, Toast.LENGTH_LONG).show();
		}
    }


	
	/**
	 * SAX handler for the savegame: one root tag, savegame or monkeyufosavegame, must enclose
	 * everything; world and player tags are built here, and any other tag goes to the world once
	 * it exists, so such tags before the world tag are skipped.
	 */
	public class SaveGameLoader extends DefaultHandler {
		boolean bWasRootFound 		= false;
		boolean bIsElementParsed 	= false;
		
		@Override
		public void characters (char ch[], int start, int length) {
		}
		
		@Override
		public void startDocument () throws SAXException {
			// Clears the outer Game's fields so that each parse starts from nothing.
			world = null;
			players.clear();
			playerOnThisDevice = null;
		}
	
		@Override
		public void endDocument () throws SAXException {
			// A file is accepted only if it defined a world and at least one player.
			if (world == null)
				throw new RuntimeException("No world defined in savefile");
			if (players.isEmpty())
				throw new RuntimeException("No players defined in savefile");
		}
	
		@Override
		public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
			
			// system tags
			if (localName.equals("savegame") || localName.equals("monkeyufosavegame")) {
				// A second root tag anywhere in the file is rejected.
				if (bWasRootFound)
					throw new RuntimeException("Unexpected nested tag " + localName);
				bWasRootFound = true;
				
				// The root tag's attributes become the level metadata, which throws if a required
				// one is missing.
				levelMetadata = new LevelMetadata(atts);
			}
			else {
				if (bWasRootFound == false)
					throw new RuntimeException("All tags must be inside root tag 'savegame'");
			
				// generic tags
				if (localName.equals("world")) {
					// Only one world tag is allowed per file.
					if (world != null)
						throw new RuntimeException("Unexpected nested tag 'world'");
					world = new World();
					world.initialize(atts);
					bIsElementParsed = true;
				}
				else if (localName.equals("player")) {
					// Players may appear any number of times and are kept in file order; the first
					// one becomes the local player.
					Player player = new Player();
					player.initialize(atts);
					players.add(player);
					bIsElementParsed = true;
				}
				else if (world != null) {	// propagate other tags to the world
					world.onXMLElementStarted(localName, atts);
				}
			}
		}
	
		@Override
		public void endElement(String namespaceURI, String localName, String name) throws SAXException {
			// Closing the root needs no action; the checks on the whole file run in endDocument.
			if (localName.equals("savegame") || localName.equals("monkeyufosavegame")) {
			}
			else {
				if (bWasRootFound == false)
					throw new RuntimeException("All tags must be inside root tag 'savegame'");
		
				if (localName.equals("world")) {
					// A closing world tag is accepted only after a world was created.
					if (world == null)
						throw new RuntimeException("Unexpected closing tag 'world'");
					bIsElementParsed = false;
				}
				else if (localName.equals("player")) {
					bIsElementParsed = false;
				}
				else if (world != null)
					world.onXMLElementEnded(localName);
			}
		}
	}

	/**
	 * Black anti-aliased text of size 20 in the common font, set up once when the class loads.
	 */
	static Paint paintLevelName = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		paintLevelName.setColor(Color.BLACK);
		paintLevelName.setTextSize(20.0f);
		paintLevelName.setTypeface(App.fontCommon);
	}
}
