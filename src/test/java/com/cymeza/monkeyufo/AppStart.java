package com.cymeza.monkeyufo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part of launching the app, as Android would. Robolectric creates
 * App and runs App.onCreate; this starts the launcher activity from the manifest, lets the main
 * looper run, and writes what the screen shows (the activity and any dialog over it) to
 * target/screen.png, drawn by Android's own canvas. Robolectric's native canvas has no Linux Arm
 * build here: there the screen is painted from the laid-out views (backgrounds, images, texts) with
 * java.awt instead. Not part of the default test run; see README.md.
 */
@RunWith(AppStart.Runner.class)
public class AppStart {

	/** Runs the start drawn natively where this machine has Robolectric's native runtime, else the other. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected List<FrameworkMethod> getChildren() {
			List<FrameworkMethod> lsMethods = new ArrayList<FrameworkMethod>();
			for (FrameworkMethod method : super.getChildren())
				if ((method.getAnnotation(GraphicsMode.class) != null) == hasNativeRuntime())
					lsMethods.add(method);
			return lsMethods;
		}
	}

	static boolean hasNativeRuntime() {
		String sOs = System.getProperty("os.name").toLowerCase(Locale.ROOT);
		sOs = sOs.startsWith("mac") ? "mac" : sOs.startsWith("windows") ? "windows" : "linux";
		String sArch = System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : "aarch64";
		return AppStart.class.getClassLoader().getResource("native/" + sOs + "/" + sArch + "/") != null;
	}

	private static final File OUT = new File("target/screen.png");

	private static final Color BUTTON_COLOR = new Color(0xDDDDDD);

	private Font fontCommon, fontHeader;

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		View[] aViews = launch();
		drawNative(aViews[0], aViews[1]);
		System.out.println("Screen written to " + OUT.getAbsolutePath());
	}

	@Test
	public void startWithoutNativeRuntime() throws Exception {
		View[] aViews = launch();
		paintAwt(aViews[0], aViews[1]);
		System.out.println("Screen written to " + OUT.getAbsolutePath());
	}

	/** @return the screen's view and the view of the dialog over it, or null, laid out. */
	private View[] launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dlgView = null;
		if (dialog != null && dialog.isShowing()) {
			dlgView = dialog.getWindow().getDecorView();
			dlgView.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.AT_MOST));
			dlgView.layout(0, 0, dlgView.getMeasuredWidth(), dlgView.getMeasuredHeight());
		}
		return new View[] {screen, dlgView};
	}

	private void drawNative(View screen, View dlgView) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		screen.draw(canvas);
		if (dlgView != null) {
			canvas.drawColor(android.graphics.Color.argb(128, 0, 0, 0));
			canvas.translate((bmp.getWidth() - dlgView.getWidth()) / 2, (bmp.getHeight() - dlgView.getHeight()) / 2);
			dlgView.draw(canvas);
		}
		try (FileOutputStream fos = new FileOutputStream(OUT)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
	}

	private void paintAwt(View screen, View dlgView) throws Exception {
		fontCommon = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/BuxtonSketch.ttf"));
		fontHeader = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/segoeprb.ttf"));
		BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		paint(g, screen);
		if (dlgView != null) {
			// darker than drawNative's, as texts here may reach beyond the dialog's frame
			g.setColor(new Color(0, 0, 0, 208));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.translate((image.getWidth() - dlgView.getWidth()) / 2, (image.getHeight() - dlgView.getHeight()) / 2);
			paint(g, dlgView);
		}
		ImageIO.write(image, "png", OUT);
	}

	/** Paints a view and its children; g is in the coordinates of the view's parent. */
	private void paint(Graphics2D g, View v) {
		if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0)
			return;
		Graphics2D gv = (Graphics2D) g.create();
		gv.translate(v.getLeft(), v.getTop());
		paintDrawable(gv, v.getBackground(), v.getWidth(), v.getHeight(), v instanceof Button);
		if (v instanceof ImageView)
			paintDrawable(gv, ((ImageView) v).getDrawable(), v.getWidth(), v.getHeight(), false);
		if (v instanceof TextView)
			paintText(gv, (TextView) v);
		if (v instanceof ViewGroup) {
			gv.translate(-v.getScrollX(), -v.getScrollY());
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				paint(gv, group.getChildAt(i));
		}
		gv.dispose();
	}

	private void paintDrawable(Graphics2D g, Drawable d, int nWidth, int nHeight, boolean bIsButton) {
		if (d == null)
			return;
		d = d.getCurrent();
		if (d instanceof ColorDrawable) {
			g.setColor(new Color(((ColorDrawable) d).getColor(), true));
			g.fillRect(0, 0, nWidth, nHeight);
		} else if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			int nW = bmp.getWidth(), nH = bmp.getHeight();
			int[] anPixels = new int[nW * nH];
			bmp.getPixels(anPixels, 0, nW, 0, 0, nW, nH);
			BufferedImage bi = new BufferedImage(nW, nH, BufferedImage.TYPE_INT_ARGB);
			bi.setRGB(0, 0, nW, nH, anPixels, 0, nW);
			g.drawImage(bi, 0, 0, nWidth, nHeight, null);
		} else if (bIsButton) {
			// the platform's own button frames (nine-patches): a plain grey button
			g.setColor(BUTTON_COLOR);
			g.fillRoundRect(3, 3, nWidth - 6, nHeight - 6, 8, 8);
		}
	}

	/**
	 * Without the native runtime, views measure text at one pixel a character, so each line is
	 * drawn whole, centred on the view, rather than wrapped to its width.
	 */
	private void paintText(Graphics2D g, TextView tv) {
		String[] asLines = tv.getText().toString().split("\n");
		g.setFont(("header".equals(tv.getTag()) ? fontHeader : fontCommon).deriveFont(tv.getTextSize()));
		g.setColor(new Color(tv.getCurrentTextColor(), true));
		FontMetrics fm = g.getFontMetrics();
		int nY = (tv.getHeight() - asLines.length * fm.getHeight()) / 2 + fm.getAscent();
		for (String sLine : asLines) {
			int nWidth = fm.stringWidth(sLine);
			if (tv instanceof Button && nWidth > tv.getWidth()) {
				// a button as wide as its text, like paintDrawable's
				Color textColor = g.getColor();
				g.setColor(BUTTON_COLOR);
				g.fillRoundRect((tv.getWidth() - nWidth) / 2 - 8, 3, nWidth + 16, tv.getHeight() - 6, 8, 8);
				g.setColor(textColor);
			}
			g.drawString(sLine, (tv.getWidth() - nWidth) / 2, nY);
			nY += fm.getHeight();
		}
	}
}
