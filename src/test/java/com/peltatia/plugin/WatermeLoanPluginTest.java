/*
 * Robolectric tests that call the plug-in's execute entry point as the web view would and check
 * the PluginResult it sends back. Each test first calls launch with a URI, which builds an
 * activity whose launch intent carries that URI and initializes a fresh plug-in. It then calls
 * execute, which stores the sent result in the result field for the assertions. File URIs come
 * from a temporary folder, while content URIs are served by the nested provider and a registered
 * input stream.
 */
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
	/**
	 * Gives each test a fresh directory; newFolder fails if a name is reused within one test,
	 * which is why the second corrupted-file case uses another directory.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Activity activity;
	private WatermeLoanPlugin plugin;
	/**
	 * Holds the last result sent through the callback and is overwritten by every execute call, so
	 * assertions must read it before the next call.
	 */
	private PluginResult result;

	/** The document provider of another app, which gives the name "dir/notes.md" in its column nameColumn, or no cursor. */
	public static class DocumentProvider extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider instance itself, so the test sets the
		 * column before registering it; null makes query return no cursor.
		 */
		static String nameColumn;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (nameColumn == null) return null;
			MatrixCursor cursor = new MatrixCursor(new String[] { nameColumn });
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
		// The web view and preferences are passed as null; only the activity-backed interface is
		// real.
		plugin.privateInitialize("WatermeLoanPlugin", new CordovaInterfaceImpl(activity), null, null);
	}

	private boolean execute(String action) throws Exception
	{
		// Overriding sendPluginResult captures the result without a web view, and "[]" is an empty
		// argument list; the boolean returned tells whether the action was recognised.
		return plugin.execute(action, "[]", new CallbackContext("1", null) {
			@Override public void sendPluginResult(PluginResult pluginResult) { result = pluginResult; }
		});
	}

	private Uri fileUri(String dir, byte[] bytes) throws Exception
	{
		// The space in the name is percent-encoded by Uri.fromFile, so the first test's equality
		// also covers the encoded form.
		File file = new File(folder.newFolder(dir), "my text.md");
		Files.write(file.toPath(), bytes);
		return Uri.fromFile(file);
	}

	@Test
	public void getFilePathAnswersTheFileUriOfAReadableFile() throws Exception
	{
		Uri uri = fileUri("notes", "first line\nsecond line\nthird line\n".getBytes(StandardCharsets.UTF_8));
		launch(uri);
		execute("getFilePath");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals(uri.toString(), result.getStrMessage());
	}

	@Test
	public void getFilePathFailsOnAFileWithBytesThatAreNotUtf8() throws Exception
	{
		// The byte 0xff never occurs in UTF-8, so the second line is invalid and the expected
		// message reports L.2.
		byte[] bytes = { 'o', 'k', '\n', 'b', (byte) 0xff, 'd', '\n' };
		Uri uri = fileUri("notes", bytes);
		launch(uri);
		execute("getFilePath");
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		assertEquals("file " + uri.getPath() + " seems to be corrupted  ( L.2 ) ", result.getStrMessage());

		// The same bytes under a directory named sdcard add the extra hint to the message.
		uri = fileUri("sdcard", bytes);
		launch(uri);
		execute("getFilePath");
		assertEquals("file " + uri.getPath() + " seems to be corrupted  ( L.2 )  ,  check your sdcard !", result.getStrMessage());
	}

	@Test
	public void getFilePathCopiesAContentDocumentIntoTheCacheDir() throws Exception
	{
		// The provider gives "dir/notes.md" and the copy is named notes.md~, so only the last path
		// segment is kept and "~" appended; a TITLE column or no cursor both fall back to
		// Unknown.md~.
		assertCopied(MediaStore.MediaColumns.DISPLAY_NAME, "notes.md~");
		// a provider that gives no DISPLAY_NAME
		assertCopied(MediaStore.MediaColumns.TITLE, "Unknown.md~");
		assertCopied(null, "Unknown.md~");
	}

	private void assertCopied(String nameColumn, String copyName) throws Exception
	{
		DocumentProvider.nameColumn = nameColumn;
		Uri uri = Uri.parse("content://com.example.documents/document/7");
		// Routes queries for this authority to the provider, while the document's bytes come from
		// the stream registered next.
		Robolectric.setupContentProvider(DocumentProvider.class, uri.getAuthority());
		byte[] bytes = "# Notes\n".getBytes(StandardCharsets.UTF_8);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		launch(uri);
		execute("getFilePath");
		File copy = new File(activity.getCacheDir(), copyName);
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("file://" + copy.getPath(), result.getStrMessage());
		assertEquals("# Notes\n", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void sendHtmlEmailStartsAChooserForAMailtoIntent() throws Exception
	{
		launch(null);
		// cordova-android 9.1.0 makes apps that target SDK 29
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 29;
		execute("sendHtmlEmail");
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertEquals("email sent", result.getStrMessage());
		// The mailto intent is not started directly; it arrives wrapped as EXTRA_INTENT of a
		// chooser.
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
		// An unhandled action makes execute return false, and no result is asserted.
		assertFalse(execute("openFile"));
	}
}
