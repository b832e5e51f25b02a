/*
 * Builds each parameter type's Android field on a Robolectric activity, changes it as a user
 * would, and reads the value back through the parameter. The field helper shows the returned
 * container on the activity, runs pending main-looper work, and then finds the input view by the
 * tag equal to its label. The cases covered are text and password fields, a text spinner and an
 * id-backed spinner, a checkbox, an image gallery, and a browser field whose button opens a file
 * picker dialog.
 */
package com.velvalio.ucl.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;

import com.velvalio.ucl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The parameter fields of the host's forms: a field is built, the user sets it, it is read back. */
@RunWith(RobolectricTestRunner.class)
public class ParameterFieldsTest {
	/**
	 * setup brings the activity to the resumed state, so it can hold content views and show the
	 * picker dialog.
	 */
	private final Activity form = Robolectric.buildActivity(Activity.class).setup().get();

	/** The field with the label, shown on the form. */
	private <T extends View> T field(View container, String label) {
		form.setContentView(container);
		// Idling the main looper runs anything the field posted, such as filling its adapter,
		// before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		T view = (T) container.findViewWithTag(label);
		return view;
	}

	@Test
	public void textAndPasswordFieldsStoreTheirValuesThePasswordEncrypted() {
		TextParameter name = new TextParameter("Den", true);
		EditText nameField = field(name.getAndroidField(form, "Name"), "Name");
		assertEquals("Den", nameField.getText().toString());
		// Clearing the mandatory field without calling setValue already makes isValid false, so
		// validity follows the field's current text.
		nameField.setText("");
		assertFalse(name.isValid());

		TextParameter password = new TextParameter("", false, InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText typed = field(password.getAndroidField(form, "Password"), "Password");
		typed.setText("secret");
		// setValue(View) copies the typed text into the parameter, which stores it encrypted.
		// getDecryptedValue returns the plain text.
		password.setValue(typed);
		assertNotEquals("secret", password.getStringValue());
		assertEquals("secret", password.getDecryptedValue());
		// A field built again for the parameter shows the decrypted password, not the stored form.
		EditText shown = field(password.getAndroidField(form, "Password"), "Password");
		assertEquals("secret", shown.getText().toString());
		shown.setText("typed");
		// Text typed into a shown field, without setValue, appears in the next field built for the
		// same parameter.
		assertEquals("typed", ((EditText) field(password.getAndroidField(form, "Password"), "Password")).getText().toString());
	}

	@Test
	public void spinnerBooleanAndGalleryFieldsSelectAndReadTheirValues() {
		SpinnerParameter text = new SpinnerParameter(false, "Browse", "Remote Control");
		text.setValue("Remote Control");
		Spinner texts = field(text.getAndroidField(form, "Startup"), "Startup");
		// Setting the value by text makes the spinner open on that option's position, 1 for
		// "Remote Control".
		assertEquals(1, texts.getSelectedItemPosition());
		texts.setSelection(0);
		text.setValue(texts);
		assertEquals("Browse", text.getStringValue());

		VelvalioAdapter targets = new VelvalioAdapter(form, R.layout.spinner_item);
		targets.add(4L, "Den");
		targets.add(9L, "Hall");
		SpinnerParameter byId = new SpinnerParameter(targets, true);
		// With setStoreId on, getId reports the first item's id, 4, before anything is selected,
		// and setId(9) selects "Hall".
		byId.setStoreId(true);
		assertEquals(4L, byId.getId());
		byId.setId(9L);
		Spinner ids = field(byId.getAndroidField(form, "Target"), "Target");
		assertEquals("Hall", ids.getSelectedItem().toString());
		ids.setSelection(0);
		byId.setValue(ids);
		// After row 0 is chosen, the stored string is that row's id, "4", rather than its text
		// "Den".
		assertEquals("4", byId.getStringValue());

		BooleanParameter repeat = new BooleanParameter(false, false);
		// The boolean field is the CheckBox itself, so it is cast directly instead of being looked
		// up by tag.
		CheckBox box = (CheckBox) repeat.getAndroidField(form, "Repeat");
		box.performClick();
		repeat.setValue(box);
		assertTrue(repeat.getBooleanValue());

		VelvalioAdapter skins = new VelvalioAdapter(form, R.layout.image_gallery_item);
		skins.add(-1L, new PluginResource(form, "com.velvalio.app.velvalio1"), null, null, null);
		skins.add(-1L, new PluginResource(form, "com.velvalio.app.other"), null, null, null);
		GalleryParameter skin = new GalleryParameter(skins, true);
		// The upper-case name still selects position 1, so the match ignores case. Reading back
		// gives the resource's own lower-case name.
		skin.setValue("COM.VELVALIO.APP.OTHER");
		Gallery gallery = field(skin.getAndroidField(form, "Skin"), "Skin");
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.setSelection(0);
		skin.setValue(gallery);
		assertEquals("com.velvalio.app.velvalio1", skin.getStringValue());
	}

	@Test
	public void aBrowserFieldPicksAFileWithAFilePicker() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "list.xml").createNewFile();
		BrowserParameter file = new BrowserParameter(null, false);
		View container = file.getAndroidField(form, "File");
		// Child 1 of the browser container is the button that opens the picker, and it starts with
		// the caption "Select".
		Button button = (Button) ((android.view.ViewGroup) container).getChildAt(1);
		assertEquals("Select", button.getText().toString());
		button.performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView files = picker.findViewById(R.id.browse_listview);
		// The list is not filled at the moment of the click, so the loop idles and sleeps up to
		// 500 times, about five seconds, until list.xml shows.
		for (int i = 0; i < 500 && shadowOf(files).findItemContainingText("list.xml") == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(files).clickFirstItemContainingText("list.xml");
		// Picking the file closes the dialog, again after looper work, so the test waits the same
		// way for it to stop showing.
		for (int i = 0; i < 500 && picker.isShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Both the stored value and the button caption become the file's absolute path.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/list.xml";
		assertEquals(path, file.getStringValue());
		assertEquals(path, button.getText().toString());
	}
}
