package com.peltatia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatermeLoanPluginTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private WatermeLoanPlugin plugin;
	private PluginResult result;

	/** The document provider of another app, which names its document "dir/notes.md". */
	public static class DocumentProvider extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "dir/notes.md" });
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	/** Opens the app with data as its launch intent's URI and loads the plug-in as PluginManager does. */
	private void launch(Uri data)
	{
		activity = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, data)).get();
		plugin = new WatermeLoanPlugin();
		plugin.privateInitialize("WatermeLoanPlugin", new CordovaInterfaceImpl(activity), null, null);
	}

	private boolean execute(String action) throws Exception
	{
		return plugin.execute(action, "[]", new CallbackContext("1", null) {
			@Override public void sendPluginResult(PluginResult pluginResult) { result = pluginResult; }
		});
	}

	private Uri fileUri(byte[] bytes) throws Exception
	{
		File file = folder.newFile("text.md");
		Files.write(file.toPath(), bytes);
		return Uri.parse("file://" + file.getPath());
	}

	@Test
	public void getFilePathAnswersTheFileUriOfAReadableFile() throws Exception
	{
		Uri uri = fileUri("first line\nsecond line\nthird line\n".getBytes(StandardCharsets.UTF_8));
		launch(uri);
		execute("getFilePath");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(uri.toString(), result.getStrMessage());
	}

	@Test
	public void getFilePathFailsOnAFileWithBytesThatAreNotUtf8() throws Exception
	{
		Uri uri = fileUri(new byte[] { 'o', 'k', '\n', 'b', (byte) 0xff, 'd', '\n' });
		launch(uri);
		execute("getFilePath");
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("file " + uri.getPath() + " seems to be corrupted  ( L.2 ) ", result.getStrMessage());
	}

	@Test
	public void getFilePathCopiesAContentDocumentIntoTheCacheDir() throws Exception
	{
		Uri uri = Uri.parse("content://com.example.documents/document/7");
		Robolectric.setupContentProvider(DocumentProvider.class, uri.getAuthority());
		byte[] bytes = "# Notes\n".getBytes(StandardCharsets.UTF_8);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		launch(uri);
		execute("getFilePath");
		File copy = new File(activity.getCacheDir(), "notes.md~");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("file://" + copy.getPath(), result.getStrMessage());
		assertEquals("# Notes\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sendHtmlEmailStartsAChooserForAMailtoIntent() throws Exception
	{
		launch(null);
		execute("sendHtmlEmail");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("email sent", result.getStrMessage());
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:recipient@mail.example", email.getData().toString());
		assertEquals("Subject text here", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void executeRefusesAnUnknownAction() throws Exception
	{
		launch(null);
		assertFalse(execute("openFile"));
	}
}
