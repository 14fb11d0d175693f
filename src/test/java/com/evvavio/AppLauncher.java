package com.evvavio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvavio.common.VigilClientApp;
import com.evvavio.live.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host runs it here: the manifest's launcher activity under Robolectric.
 * Writes a picture of the window to target/screen.png and the texts on screen to stdout.
 * Run: mvn test -Dtest=AppLauncher -Dmaven.test.redirectTestOutputToFile=false
 * With -Ddvr=HOST:PORT:USER:PASSWORD it first adds that DVR (Settings > DVR > Add DVR) and shows
 * all its cameras (DVR button, Display all).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		TestSupport.resetSettings();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		String dvr = System.getProperty("dvr");
		if (dvr != null)
		{
			VigilClientApp app = (VigilClientApp) activity.getApplicationContext();
			String[] part = dvr.split(":");
			TestSupport.addDvr(app, "DVR", part[0], Integer.parseInt(part[1]), part[2], part[3]);
			TestSupport.showAllCameras(app);
		}
		for (int i = 0; i < 15; i++)
		{
			Thread.sleep(200);
			TestSupport.idle();
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		printTexts(root);
	}

	private static void printTexts(View view)
	{
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
		{
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
