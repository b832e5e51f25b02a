/*
 * Keeps a profile's named text commands as the parameters of a commands-type configuration, and
 * builds an edit form whose header row can add one command, import a list from an XML file or
 * export the list to external storage. After adding or importing, parameters are defined and
 * updateEditForm is called, and then the header row and its label are put back at the top of the
 * form. The static createTargetFromXML reads the profile name from the same XML layout, creates a
 * Target for it and imports the commands into that target once its profile is ready. Export writes
 * profile, commands and command elements, which is the layout the importer reads.
 */
package com.velvalio.ucl.host;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvalio.ucl.api.TextParameter;
import com.velvalio.ucl.plugin.LocalFilePicker;
import com.velvalio.ucl.widget.BrowserView;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class EditableCommands extends Configuration {
	private static final long serialVersionUID = 1L;
	/**
	 * Written as the name attribute of the exported profile element. It keeps this default until
	 * setProfileName is called.
	 */
	private String profileName = "Unkown";

	public EditableCommands(Context context) {
		super(TYPE_COMMANDS, context);
	}

	@Override
	public View getEditForm(final Context ctx) {
		// editForm is used right after this call and is then returned, so the superclass call has
		// to come first.
		super.getEditForm(ctx);
		// header and label are final so that the add and import callbacks can put these same views
		// back after the form is refreshed.
		final LinearLayout header = new LinearLayout(ctx);
		header.setOrientation(LinearLayout.HORIZONTAL);
		final TextView label = new TextView(ctx);
		label.setText("Command list");
		label.setTextColor(0xff162D50);

		Button add = new Button(ctx);
		add.setText("Add cmd");
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout newCmd = new LinearLayout(ctx);
				newCmd.setOrientation(LinearLayout.VERTICAL);

				TextView label1 = new TextView(ctx);
				label1.setText("Name");
				TextView label2 = new TextView(ctx);
				label2.setText("Command");

				final EditText name = new EditText(ctx);
				name.setSingleLine();
				final EditText cmd = new EditText(ctx);

				newCmd.addView(label1);
				newCmd.addView(name);
				newCmd.addView(label2);
				newCmd.addView(cmd);

				VelvalioActivity.showBasicDialog(ctx, newCmd,
						"Add new Command", "Cancel", "Add",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The text from both fields is stored as a TextParameter with
								// false as its second argument, which is how imported commands are
								// stored too.
								defineParameter(
										name.getText().toString(),
										new TextParameter(cmd.getText()
												.toString(), false));
								// Both views go in at index 0, so label ends up above header:
								// adding header gives [header, commands…], then adding label gives
								// [label, header, commands…].
								updateEditForm(ctx);
								editForm.addView(header, 0);
								editForm.addView(label, 0);
							}
						});
			}
		});

		Button importCmds = new Button(ctx);
		importCmds.setText("Import");
		// The Runnable is handed to the import dialog, which runs it only after an import
		// succeeds.
		importCmds.setOnClickListener(showImportDialog(ctx, new Runnable() {
			public void run() {
				updateEditForm(ctx);
				editForm.addView(header, 0);
				editForm.addView(label, 0);
			}
		}));

		Button exportCmds = new Button(ctx);
		exportCmds.setText("Export");

		exportCmds.setOnClickListener(showExportDialog(ctx));

		// Each of the three buttons gets weight 1, so they split the header row's width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight = 1;

		header.addView(add, lp);
		header.addView(importCmds, lp);
		header.addView(exportCmds, lp);

		editForm.addView(header, 0);
		editForm.addView(label, 0);

		return editForm;
	}

	@Override
	public boolean load(long id) {
		return loadOrCreateParameters(id, true);
	}

	public void setProfileName(String profile) {
		profileName = profile;
	}

	/**
	 * Reads every command element anywhere in the file, using its name attribute as the key and
	 * its first child node's value as the text. Returns true only if parsing and every define
	 * succeed. On any exception it prints the stack trace and returns false.
	 */
	private boolean importCommands(String file) {
		boolean res = false;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(file));

			doc.getDocumentElement().normalize();

			NodeList node = doc.getElementsByTagName("command");

			if (node != null) {
				// Clearing runs before the loop, so an import replaces the current list instead of
				// merging with it. A failure partway through leaves only the commands defined
				// before the error.
				clear();
				for (int i = 0; i < node.getLength(); i++) {
					// If a command has no name attribute, getNamedItem returns null, and the
					// exception that follows ends the import with false.
					String name = node.item(i).getAttributes()
							.getNamedItem("name").getNodeValue();
					String value = "";
					// Only the first child is read: <command name="up">KEY_UP</command> gives
					// "KEY_UP", and an empty <command name="x"/> gives "".
					if(node.item(i).getChildNodes().getLength() > 0) {
						value = node.item(i).getChildNodes().item(0)
							.getNodeValue();
					}
					
					defineParameter(name, new TextParameter(value, false));
				}
			}

			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Takes the name from the first profile element and returns null if the file cannot be parsed
	 * or yields no profile name. A file with no profile element makes item(0) null, and the
	 * resulting exception also ends in the null return.
	 */
	public static Target createTargetFromXML(Context ctx, final String file) {
		Target t = null;
		String profileName = null;

		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();
			Document doc = docBuilder.parse(new File(file));

			doc.getDocumentElement().normalize();

			NodeList node = doc.getElementsByTagName("profile");

			if (node != null) {
				profileName = node.item(0).getAttributes()
						.getNamedItem("name").getNodeValue();
				VelvalioActivity.debug("\n\n++++Importing target type: "
						+ profileName);
			}
			if (profileName == null)
				return t;

		} catch (Exception e) {
			e.printStackTrace();
			return t;
		}

		t = new Target(ctx, profileName);

		final Target target = t;
		// The command import is deferred until the new target's profile is ready, so the Target is
		// returned before its commands are loaded.
		target.executeWhenProfileIsReady(new Runnable () {
			public void run() {
				target.getEditableCommands().importCommands(file);
			}
		});

		return t;
	}

	/**
	 * Writes a UTF-8 standalone document with a generated comment holding the current date, then
	 * the profile element named by profileName, containing one command element per parameter. Any
	 * failure prints the stack trace and shows an error naming the file.
	 */
	private void exportCommands(String filename, String profileName) {
		XmlSerializer serializer = Xml.newSerializer();
		try {
			FileWriter file = new FileWriter(filename);
			serializer.setOutput(file);
			serializer.startDocument("UTF-8", true);
			serializer.text("\n\n");
			serializer.comment("\nGenerated by Velvalio the "
					+ new Date().toString()
					+ "\nContact: contact@vendor.example\n"
					+ "Website: http://www.vendor.example\n ");
			serializer.text("\n");

			// make it pretty
			serializer.setFeature(
					"http://xmlpull.org/v1/doc/features.html#indent-output",
					true);

			serializer.startTag("", "profile");
			serializer.attribute("", "name", profileName);

			serializer.startTag("", "commands");
			// Each parameter becomes a command element whose text is its value, which is the form
			// importCommands reads back.
			for (String s : keySet()) {
				serializer.startTag("", "command");
				serializer.attribute("", "name", s);
				serializer.text(getValue(s));
				serializer.endTag("", "command");
			}
			serializer.endTag("", "commands");

			serializer.endTag("", "profile");

			serializer.endDocument();
			file.close();

		} catch (Exception e) {
			e.printStackTrace();
			VelvalioActivity.errorMessage(getContext(), "\nExport failed."
					+ "\n(File: " + filename + ")\n");
		}
	}

	/**
	 * Shows a file browser in a dialog. Picking an item imports the picker's last selected item,
	 * while the callback's file string is only used in the messages.
	 */
	private View.OnClickListener showImportDialog(final Context ctx,
			final Runnable updateForm) {
		return new View.OnClickListener() {
			public void onClick(View view) {
				final LocalFilePicker lfp = new LocalFilePicker();
				BrowserView bv = new BrowserView(ctx, lfp);
				final Dialog dialog = VelvalioActivity.showBasicDialog(ctx, bv, "Select file to import", "Cancel", null, null);
				bv.setOnItemSelectedCallback(new BrowserView.Callback() {
					@Override
					public void execute(String file) {
						try {
							// On success the form is refreshed and the dialog is closed. On
							// failure the thrown exception leads to the same error message as a
							// parse error, and the dialog stays open so another file can be
							// picked.
							if (importCommands(lfp.getLastSelectedItem())) {
								VelvalioActivity
										.simpleMessage(
												ctx,
												"Success",
												file
														+ " successfuly imported.\n\n"
														+ "Don't forget to save!");
								updateForm.run();

								dialog.dismiss();
							} else {
								throw new Exception();
							}
						} catch (Exception e) {
							e.printStackTrace();
							VelvalioActivity.errorMessage(ctx,
									"Ivalid file: " + file);
						}
					}
				});
			}
		};
	}

	private View.OnClickListener showExportDialog(final Context context) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				// The external storage root with a trailing slash is shown as a fixed prefix, and
				// only the file name after it can be edited.
				final String sdcardPath = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/";

				LinearLayout ll = new LinearLayout(context);
				ll.setOrientation(LinearLayout.HORIZONTAL);
				ll.setPadding(10, 10, 10, 10);
				TextView tv = new TextView(context);
				tv.setText(sdcardPath);
				tv.setPadding(0, 0, 5, 0);
				final EditText ed = new EditText(context);
				ed.setText("cvsl_cmdlist.xml");

				ll.addView(tv);
				ll.addView(ed);

				VelvalioActivity.showBasicDialog(context, ll, "Export to",
						"Cancel", "Export", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// The path is the prefix plus the typed name, and the exported
								// profile name is whatever profileName holds when Export is
								// pressed.
								exportCommands(sdcardPath + ed.getText().toString(), profileName);
							}
						});

			}
		};
	}

}
