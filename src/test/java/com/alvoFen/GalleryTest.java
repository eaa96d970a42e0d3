/*
 * Runs WetCement's gallery and the PictureCapture camera screen under Robolectric with native
 * graphics, so real JPEGs are encoded and decoded. Pictures are written straight into the fixed
 * folder the app lists; that folder is emptied, and the static page counter reset, before and
 * after each test. A Camera shadow feeds fixed bytes to the jpeg callback, and a content provider
 * answers every query with one DATA row naming a temporary file. The default time zone is moved so
 * the local hour is 15, which shows whether new names use the 24-hour clock.
 */
package com.alvoFen;

import static com.alvoFen.TestSupport.shows;
import static com.alvoFen.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The gallery and the camera screen, on the folder the code names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest
{
	private static final File FOLDER = new File("/sdcard/data/wetcement/files");
	private static final byte[] JPEG = { (byte) 0xFF, (byte) 0xD8, 7, 7, 7, (byte) 0xFF, (byte) 0xD9 };
	/**
	 * The zone in force when the class loads, put back after each test.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();

	@Rule
	public TemporaryFolder phone = new TemporaryFolder();

	/** The device's camera, handing over the picture's bytes as a real one would. */
	@Implements(Camera.class)
	public static class CameraWithPicture extends ShadowCamera
	{
		/**
		 * The Camera being shadowed, passed back as the callback's camera argument.
		 */
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			// A clone is handed over, so nothing done to the received array can alter JPEG, which
			// saved files are compared against.
			jpeg.onPictureTaken(JPEG.clone(), camera);
		}
	}

	/** The phone's media provider, answering where a picked image lies. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static because Robolectric constructs the provider from its class; the test sets it
		 * before registering the provider.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** New pictures are named at 15:xx, an hour that a 12-hour clock would give as 03. */
	@Before
	public void afternoon()
	{
		int hour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
		// UTC hour h gives an offset of 15 - h, e.g. 9 gives +6 and 20 gives -5, so local time is
		// 15:xx. At hour 0 the offset is -9, still 15:xx but a day earlier, so every offset used
		// lies between -9 and +14.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hour == 0 ? -9 : 15 - hour)));
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(ZONE);
	}

	private static void assertNamedIn24Hours(File picture)
	{
		// Names must be 14 digits plus .jpg, and positions 8 and 9 hold the hour: a picture named
		// at 15:xx passes, while a 12-hour 03 fails.
		assertTrue(picture.getName().matches("\\d{14}\\.jpg"));
		assertTrue(Integer.parseInt(picture.getName().substring(8, 10)) >= 12);
	}

	@Before
	@After
	public void emptyFolder()
	{
		// Created first, so listFiles does not return null on a first run.
		FOLDER.mkdirs();
		for (File f : FOLDER.listFiles())
		{
			f.delete();
		}
		// galleryPage is static, so without this reset the page left by one test would become the
		// start page of the next.
		ReflectionHelpers.setStaticField(WetCement.class, "galleryPage", 0);
	}

	private static void picture(File file, int width, int height) throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		// Writes a quality-90 JPEG of one solid colour, which BitmapFactory can decode at its real
		// size.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static WetCement galleryWith(int pictures) throws Exception
	{
		for (int i = 0; i < pictures; i++)
		{
			// i stays one digit for up to ten pictures, so every name keeps 14 digits.
			picture(new File(FOLDER, "2026010112000" + i + ".jpg"), 640, 480);
		}
		// setup takes the activity through create, start and resume; updateGallery then reads the
		// pictures written above.
		WetCement app = Robolectric.buildActivity(WetCement.class).setup().get();
		app.updateGallery();
		return app;
	}

	private static Object[] tags(Activity app)
	{
		Object[] tags = new Object[8];
		for (int i = 0; i < 8; i++)
		{
			// Assumes the eight slot ids follow gallery_img_0 consecutively in R.
			tags[i] = app.findViewById(R.id.gallery_img_0 + i).getTag();
		}
		return tags;
	}

	private static ImageView slot(Activity app, int i)
	{
		return app.findViewById(R.id.gallery_img_0 + i);
	}

	@Test
	public void galleryPagesEightThumbnailsAndShowsOneFull() throws Exception
	{
		WetCement app = galleryWith(10);
		// Each filled slot is tagged with its picture's index, so the first page holds indexes 0
		// to 7.
		assertArrayEquals(new Object[] { 0, 1, 2, 3, 4, 5, 6, 7 }, tags(app));
		assertNotNull(((BitmapDrawable) slot(app, 7).getDrawable()).getBitmap());

		app.findViewById(R.id.right_btn).performClick();
		// The second page holds 8 and 9; empty slots are tagged with an empty string and their
		// drawable has no bitmap.
		assertArrayEquals(new Object[] { 8, 9, "", "", "", "", "", "" }, tags(app));
		assertNull(((BitmapDrawable) slot(app, 2).getDrawable()).getBitmap());
		app.findViewById(R.id.right_btn).performClick();
		// Pressing right on the last page leaves it unchanged.
		assertArrayEquals(new Object[] { 8, 9, "", "", "", "", "", "" }, tags(app));

		slot(app, 1).performClick();
		assertTrue(shows(app, R.id.gallery_view_screen));
		Bitmap full = ((BitmapDrawable) ((ImageView) app.findViewById(R.id.gallery_full_img)).getDrawable()).getBitmap();
		// The 640x480 picture comes back with width and height swapped in the full view.
		assertEquals(480, full.getWidth());
		assertEquals(640, full.getHeight());
		app.findViewById(R.id.return_btn).performClick();
		assertTrue(shows(app, R.id.gallery_main_screen));

		slot(app, 2).performClick();
		// After going back, clicking an empty slot leaves the full view with no drawable.
		assertNull(((ImageView) app.findViewById(R.id.gallery_full_img)).getDrawable());

		app.findViewById(R.id.left_btn).performClick();
		app.findViewById(R.id.left_btn).performClick();
		// The first left returns to page 0, and the second, already on the first page, changes
		// nothing.
		assertArrayEquals(new Object[] { 0, 1, 2, 3, 4, 5, 6, 7 }, tags(app));
	}

	@Test
	public void aSmallOrBrokenPictureLeavesTheRestOfTheGallery() throws Exception
	{
		picture(new File(FOLDER, "20260101120000.jpg"), 40, 30);
		Files.write(new File(FOLDER, "20260101120001.jpg").toPath(), new byte[] { 1, 2, 3 });
		Object[] tags = tags(galleryWith(0));
		// Exactly one slot is filled, and its tag equals its own position, so whichever file
		// failed leaves its own slot empty without shifting the other.
		int shown = tags[0] instanceof Integer ? 0 : 1;
		assertEquals(shown, tags[shown]);
		assertEquals("", tags[1 - shown]);
	}

	@Test
	public void aPictureFromThePhoneIsCopiedScaledIntoTheGallery() throws Exception
	{
		WetCement app = galleryWith(0);
		app.findViewById(R.id.add_image_btn).performClick();
		assertTrue(shows(app, R.id.gallery_add_screen));

		app.findViewById(R.id.upload_from_phone_btn).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
		// The button starts a chooser whose wrapped intent asks for GET_CONTENT of any image type.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		File picked = phone.newFile("holiday.jpg");
		// A 1280x960 picture, which the copy halves to 640 wide.
		picture(picked, 1280, 960);
		MediaProvider.path = picked.getPath();
		// Registered under the authority media, the one the result uri below names.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// An OK result with a media uri makes the app look up the file's path and copy the picture
		// into the folder.
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		File[] copied = FOLDER.listFiles();
		assertEquals(1, copied.length);
		assertNamedIn24Hours(copied[0]);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(copied[0].getPath(), size);
		assertEquals(640, size.outWidth);
		assertEquals("image/jpeg", size.outMimeType);
		assertTrue(shows(app, R.id.gallery_main_screen));
		// The gallery was reread, so the copy fills slot 0.
		assertEquals(0, slot(app, 0).getTag());

		// A cancelled pick copies nothing and leaves the main gallery screen showing.
		shadowOf(app).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(1, FOLDER.listFiles().length);
		assertTrue(shows(app, R.id.gallery_main_screen));

		// A pick from an app that is not the media store has no path to copy.
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://elsewhere/files/7")));
		assertEquals(1, FOLDER.listFiles().length);
		assertTrue(shows(app, R.id.gallery_main_screen));
	}

	@Test
	public void aNewPictureComesFromTheCameraScreenAndRereadsTheGallery() throws Exception
	{
		WetCement app = galleryWith(0);
		app.findViewById(R.id.add_image_btn).performClick();
		app.findViewById(R.id.take_new_picture_btn).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
		// The camera screen is started for a result with request code 5.
		assertEquals(5, camera.requestCode);
		assertEquals(PictureCapture.class.getName(), camera.intent.getComponent().getClassName());

		// The picture is written as the camera screen would have saved it, before its OK result
		// arrives.
		picture(new File(FOLDER, "20260101120000.jpg"), 640, 480);
		shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(shows(app, R.id.gallery_main_screen));
		// The OK result makes the gallery reread the folder, so the new file fills slot 0.
		assertEquals(0, slot(app, 0).getTag());
	}

	private static SurfaceHolder.Callback surfaceOf(PictureCapture capture)
	{
		SurfaceView preview = capture.findViewById(R.id.preview);
		// Takes the first callback on the preview's fake holder, which these tests treat as
		// PictureCapture's own.
		return shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();
	}

	private static Camera.Parameters sizesOn(int width, int height)
	{
		PictureCapture capture = Robolectric.buildActivity(PictureCapture.class).setup().get();
		SurfaceHolder.Callback surface = surfaceOf(capture);
		SurfaceView preview = capture.findViewById(R.id.preview);
		// The surface callbacks are called by hand, created and then sized, as the platform would;
		// after them the camera must be previewing. The camera is read from PictureCapture's
		// private field.
		surface.surfaceCreated(preview.getHolder());
		surface.surfaceChanged(preview.getHolder(), 0, width, height);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		return camera.getParameters();
	}

	@Test
	@Config(shadows = CameraWithPicture.class)
	public void theCameraScreenSavesTheJpegAndCloses() throws Exception
	{
		PictureCapture capture = Robolectric.buildActivity(PictureCapture.class).setup().get();
		// The camera key before the camera opens does nothing.
		assertTrue(capture.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		assertFalse(capture.isFinishing());
		// The camera screen runs with the full-screen window flag set.
		assertTrue((capture.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		SurfaceView preview = capture.findViewById(R.id.preview);
		surfaceOf(capture).surfaceCreated(preview.getHolder());
		surfaceOf(capture).surfaceChanged(preview.getHolder(), 0, 800, 480);

		capture.findViewById(R.id.take_btn).performClick();
		// The picture callback, the save and finish all run off the click, so the looper runs
		// until the activity finishes.
		waitUntil(capture::isFinishing);
		assertTrue(capture.isFinishing());
		File[] saved = FOLDER.listFiles();
		assertEquals(1, saved.length);
		assertNamedIn24Hours(saved[0]);
		// The file is saved byte for byte, with no re-encoding of the camera's JPEG.
		assertArrayEquals(JPEG, Files.readAllBytes(saved[0].toPath()));

		PictureCapture byKey = Robolectric.buildActivity(PictureCapture.class).setup().get();
		surfaceOf(byKey).surfaceCreated(preview.getHolder());
		// On a second activity, the camera key alone starts the capture that ends with the screen
		// finishing.
		assertTrue(byKey.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		waitUntil(byKey::isFinishing);
		assertTrue(byKey.isFinishing());
	}

	@Test
	public void theCameraTakesTheFirstSizesThatFitTheSurface()
	{
		Camera.Parameters wide = sizesOn(800, 480);
		// 800x480 matches the surface exactly, so picture and preview both take that size.
		assertEquals(800, wide.getPictureSize().width);
		assertEquals(480, wide.getPictureSize().height);
		assertEquals(800, wide.getPreviewSize().width);
		assertEquals(480, wide.getPreviewSize().height);

		Camera.Parameters small = sizesOn(640, 400);
		// On 640x400 the first fitting picture size is 640x384, while the first fitting preview
		// size is 480x320, so the two lists are searched separately.
		assertEquals(640, small.getPictureSize().width);
		assertEquals(384, small.getPictureSize().height);
		assertEquals(480, small.getPreviewSize().width);
		assertEquals(320, small.getPreviewSize().height);
	}
}
