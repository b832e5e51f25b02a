/*
 * Edits which target and action each key of a control set fires, and saves those bindings.
 * loadKeyMap collects the control set's Key views into keymap with all of them disabled, then
 * enables and restores the keys that have a saved child row. The edit form shows the keys in a
 * gallery; choosing one fills the spinners, checkboxes and caption, and user edits go through
 * keymapUpdater, which copies the widget state into that Key and records it in keymapChanges. save
 * writes only keymapChanges, together with the command list of each target those keys use. The
 * isInitiated and okToSave flags stop widget changes made by the code itself from being recorded
 * as edits.
 */
package com.velvalio.ucl.host;

import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velvalio.ucl.R;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.widget.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Keymap extends Configuration {
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each key tag to the Key view taken from the control set.
	 */
	private HashMap<String, Key> keymap;
	/**
	 * Holds the keys edited or given defaults since loading, keyed by tag. These are the only keys
	 * save writes.
	 */
	private HashMap<String, Key> keymapChanges;

	// widgets
	private Spinner target;
	private Spinner action;
	private CheckBox repeat;
	private CheckBox disabled;
	private EditText caption;
	private EditText command;

	/**
	 * The tag of the key selected in the gallery, and the entry keymapUpdater writes to.
	 */
	private String currentTag;
	/**
	 * Stays false while a gallery selection fills the widgets, so that listeners fired by that
	 * filling do not write back.
	 */
	boolean isInitiated;
	/**
	 * Set only by touching the target or action spinner. An action selection is saved into the key
	 * only after such a touch, so selections made by the code do not overwrite it.
	 */
	boolean okToSave;

	private ControlSet controlSet;

	public Keymap(ControlSet cs) {
		super(TYPE_UNDEFINED, cs.getContext());
		controlSet = cs;
		keymap = new HashMap<>();
		keymapChanges = new HashMap<>();
		setDescription("Keymap");
	}

	/**
	 * If the disabled box is checked, the key is only marked disabled and its target and action
	 * are left as they were. Otherwise it is enabled and copied from the views. In both cases the
	 * key is recorded as changed.
	 */
	public void keymapUpdater() {
		if (isInitiated && keymap.containsKey(currentTag)
				&& target != null && action != null && caption != null
				&& repeat != null) {
			if (disabled.isChecked()) {
				keymap.get(currentTag).setEnabled(false);
			} else {
				keymap.get(currentTag).setEnabled(true);
				keymap.get(currentTag)
						.setKeyFromViews(target, action, repeat, caption);
			}

			keymapChanges.put(currentTag, keymap.get(currentTag));
		}
	}

	@Override
	public View getEditForm(final Context ctx) {
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The inflated layout is reused on later calls, so the widget fields keep pointing at the
		// same views.
		if(editForm == null)
			editForm = (LinearLayout) inflater.inflate(R.layout.keymap, null);

		final Gallery g = (Gallery) editForm.findViewById(R.id.key_gallery);
		target = (Spinner) editForm.findViewById(R.id.target);
		action = (Spinner) editForm.findViewById(R.id.action);
		command = (EditText) editForm.findViewById(R.id.command_edit);
		final TextView buttonTag = (TextView) editForm.findViewById(R.id.key_tag);
		repeat = (CheckBox) editForm.findViewById(R.id.repeat);
		disabled = (CheckBox) editForm.findViewById(R.id.disabled);
		caption = (EditText) editForm.findViewById(R.id.caption);
		final TextView captionLabel = (TextView) editForm
				.findViewById(R.id.caption_label);
		final LinearLayout editLayout = (LinearLayout) editForm
				.findViewById(R.id.edit_layout);
		final Button cmdEditBtn = (Button) editForm.findViewById(R.id.command_edit_btn);
		final Button cmdTestBtn = (Button) editForm.findViewById(R.id.command_test_btn);
		
		// For a control set with a negative id, the form is returned without an adapter or
		// listeners, and loadKeyMap refuses such ids too.
		if (controlSet.getId() < 0) {
			return editForm;
		}
		
		final VelvalioAdapter adapter = loadKeyMap();

		g.setAdapter(adapter);
		
		// The middle key starts out selected; with 7 keys that is position 3.
		g.dispatchSetSelected(true);
		if(adapter.getCount() > 0)
			g.setSelection(adapter.getCount() / 2);

		g.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				isInitiated = okToSave = false;
				currentTag = ((View) adapter.getItemValue(pos)).getTag()
						.toString();

				Key currentKey = keymap.get(currentTag);

				buttonTag.setText(currentTag);

				// performClick toggles the box before running its listener. A disabled key goes
				// from false to checked, and an enabled key goes from true to unchecked. The
				// listener only changes visibility here, because isInitiated is false.
				if (!currentKey.isEnabled()) {
					disabled.setChecked(false);
					disabled.performClick();
				} else {
					// Only one spinner is set directly. A changed target fires its listener, which
					// rebuilds the action list and selects the key's action there.
					if (target.getSelectedItemId() != currentKey.getTargetId()) {
						target.setSelection(((VelvalioAdapter) target
								.getAdapter())
								.getPositionFromId(currentKey.getTargetId()));
					} else if (action.getAdapter() != null) {
						action.setSelection(((VelvalioAdapter) action
								.getAdapter())
								.getPositionFromValue(currentKey.getAction()));
					}
					disabled.setChecked(true);
					disabled.performClick();
				}

				if (currentKey.isEditable()) {
					caption.setVisibility(View.VISIBLE);
					captionLabel.setVisibility(View.VISIBLE);
					caption.setText(currentKey.getCaption());
				} else {
					caption.setText("");
					caption.setVisibility(View.GONE);
					captionLabel.setVisibility(View.GONE);
				}

				repeat.setChecked(Boolean.valueOf(currentKey.getRepeat()));

				// The gallery's tag holds the current Key, which the spinner listeners and the
				// test button read.
				g.setTag(currentKey);

				isInitiated = true;
				editForm.requestFocus();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The extra entry with SEQUENCE_TARGET_ID makes the action spinner list the control set's
		// sequences instead of a session's actions.
		VelvalioAdapter tgAdapter = controlSet.getTargetList().getAdapter(
				R.layout.spinner_item, false);

		tgAdapter.add(ControlSet.SEQUENCE_TARGET_ID, "Sequence", null, null, null);

		target.setAdapter(tgAdapter);
		// Returning false lets the spinner still handle the touch and open as usual.
		target.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				okToSave = true;
				return false;
			}
		});

		target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int pos,
					long id) {
				Key currentKey = (Key) g.getTag();
				if (currentKey != null) {
					
					if (id == ControlSet.SEQUENCE_TARGET_ID) {
						action.setAdapter(new VelvalioAdapter(ctx,
								R.layout.spinner_item, controlSet.getSequenceList()));
					} else {
						action.setAdapter(new VelvalioAdapter(ctx,
								R.layout.spinner_item, controlSet.getTargetList()
										.getSession(id).getActionList()));
					}
					action.setSelection(((VelvalioAdapter) action.getAdapter())
							.getPositionFromValue(currentKey.getAction()));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		action.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				okToSave = true;
				return false;
			}
		});

		action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View v, int pos,
					long id) {
				Key currentKey = (Key) g.getTag();

				if (currentKey != null
						&& controlSet.getTargetList() != null) {
					if (okToSave) {
						keymapUpdater();
					}
					// The command field and its edit button appear only when the selected action
					// names one of the editable commands of the key's stored target. Otherwise
					// both are hidden.
					String selection = adapter.getItemAtPosition(pos)
							.toString();
					Target t = controlSet.getTargetList()
							.getSession(currentKey.getTargetId());
					
					if (t != null
							&& t.getEditableCommands() != null
							&& t.getEditableCommands().containsKey(
									selection)) {
						cmdEditBtn.setVisibility(View.VISIBLE);
						command.setText(t.getEditableCommands()
								.get(selection).toString());
					} else {
						cmdEditBtn.setVisibility(View.GONE);
						command.setVisibility(View.GONE);
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		cmdEditBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (command.getVisibility() == View.GONE) {
					command.setVisibility(View.VISIBLE);
				} else {
					command.setVisibility(View.GONE);
				}
			}
		});
		
		cmdTestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Key k = (Key) g.getTag();

				// The test uses the gallery's Key and the session for that key's stored target id.
				final Target t = controlSet.getTargetList().getSession(k.getTargetId());
				if (t != null) {
					k.setTarget(t);
					if (command.getVisibility() == View.VISIBLE) {
						t.getEditableCommands().setValue(k.getAction(),
								command.getText().toString());
						// The plugin receives the editable commands when the target is bound.
						t.unbind();
					}
					t.executeWhenProfileIsReady(new Runnable() {
						@Override
						public void run() {
							if (!t.isActive()) {
								t.init();
							}
							k.onClick();
						}
					});
				}
			}
		});

		// A checked disabled box hides the target and action editing area.
		disabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (disabled.isChecked()) {
					editLayout.setVisibility(View.GONE);
				} else {
					editLayout.setVisibility(View.VISIBLE);
				}
				keymapUpdater();
			}
		});

		caption.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				keymapUpdater();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		command.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// A command edit goes straight into the editable commands of the selected target's
				// session, under the selected action's name. save later writes it out.
				Target t = controlSet.getTargetList().getSession(
						target.getSelectedItemId());
				if (t != null && t.getEditableCommands() != null) {
					t.getEditableCommands().setValue(
							action.getSelectedItem().toString(),
							command.getText().toString());
					keymapUpdater();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keymapUpdater();
			}
		});

		return editForm;
	}

	/**
	 * Returns false when the control set id is negative. Otherwise the result is the AND of every
	 * key save and every command-list save.
	 */
	@Override
	public boolean save() throws Exception {
		boolean res = false;

		if (controlSet.getId() >= 0) {
			res = true;

			ArrayList<Long> updatedCommandLists = new ArrayList<>();

			for (Key k : keymapChanges.values()) {
				if (k.isEnabled()) {
					// Each key is saved, also after an earlier failure
					if (k.saveAsChild(controlSet.getId()) && res)
						res = true;
					else
						res = false;
				} else {
					k.delete();
				}

				// updatedCommandLists makes sure each target's command list is saved only once,
				// even when several changed keys use it. A target without a session is not added,
				// so it is looked up again for each key.
				if (!updatedCommandLists.contains(k.getTargetId())) {

					Target t = controlSet.getTargetList().getSession(
							k.getTargetId());
					if (t != null && t.getEditableCommands() != null) {
						if (t.getEditableCommands().save() && res) {
							res = true;
						} else {
							res = false;
						}
						updatedCommandLists.add(k.getTargetId());
						// After saving, the target is unbound, as the test button does, so the
						// saved commands reach the plugin at the next bind.
						t.unbind();

						t.executeWhenProfileIsReady(null);
					}
				}
			}
		}
		return res;

	}

	/**
	 * A linear search using equals, returning the first matching position or -1.
	 */
	protected int getPosition(SpinnerAdapter adapter, String item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).equals(item)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns a gallery adapter of every eligible Key view and fills keymap as a side effect.
	 */
	private VelvalioAdapter loadKeyMap() {
		VelvalioAdapter adapter = new VelvalioAdapter(
				getContext(), R.layout.key_gallery_item);

		if (controlSet.getId() >= 0) {

			// Views with no tag and the gesture_area view are skipped.
			ArrayList<String> excludeList = new ArrayList<>();
			excludeList.add(null);
			excludeList.add("gesture_area");

			for (View v : controlSet.getAllKeys()) {
				String tag = (String) v.getTag();

				// getClass().equals accepts only views whose class is exactly Key, not subclasses.
				if (!excludeList.contains(tag)
						&& v.getClass().equals(Key.class)) {

					adapter.add(v);
					keymap.put(tag, (Key) v);
					keymap.get(tag).setEnabled(false);
				}
			}

			Cursor c = controlSet.getChildIdCursor(TYPE_KEY);
			// An empty cursor is closed right away, and every key stays disabled.
			c.moveToFirst();
			if (c.getCount() == 0) {
				c.close();
				return adapter;
			}

			c.moveToFirst();

			do {
				Key k = new Key(getContext(), c.getLong(0));

				// A saved row whose tag matches no view in the control set is skipped.
				if (keymap.containsKey(k.getTag())) {
					keymap.get(k.getTag()).setKey(c.getLong(0),
							k.getTargetId(), k.getAction(), k.getRepeat(),
							k.getCaption());

					keymap.get(k.getTag()).setEnabled(true);
				}

			} while (c.moveToNext());

			c.close();
		} else {
			VelvalioActivity
					.debug("Cannot load keymap for an undefined control set ("
							+ controlSet.getId() + ")!");
		}

		return adapter;
	}

	/*
	 * load a default set of Keys, based on the target's action list
	 * and predefined keys
	 */
	public void loadDefaultKeymap(Target t) {
		// Adds default bindings to keymapChanges. If the target's command list is empty, every
		// action whose name equals a key tag is bound; otherwise only actions whose command text
		// is not "" are bound.
		if (t != null) {

			List<String> actionList = t.getActionList();

			for (View v : controlSet.getAllKeys()) {

				if (v.getTag() != null) {
					String tag = v.getTag().toString();

					if (actionList != null) {
						// bind keys whose tag matches a profile action
						// that has a non-empty command
						for (String s : actionList) {

							if (s.equals(tag)) {

								if (t.getEditableCommands().size() < 1
										|| !"".equals(t.getEditableCommands().getValue(s))) {

									Key k = new Key(getContext(), tag);
									k.setKey(tag);
									k.setCaption(((Key) v).getCaption());
									k.setDefaultTargetId(t.getId());
									keymapChanges.put(tag, k);
								}
							}
						}
					}

					// check for predefined keys
					for (Key k : t.getPredefinedKeys()) {
						// This runs once for each tagged view. Because keymapChanges is keyed by
						// tag, the repeated puts overwrite the same entries.
						keymapChanges.put(k.getTag(), k);
					}
				}
			}
		}
	}

	/**
	 * A null array leaves the adapter untouched. Otherwise the adapter's contents are replaced by
	 * the items in array order.
	 */
	public void updateAdapter(ArrayAdapter<String> adapter, String[] items) {

		if (items != null) {
			adapter.clear();

			for (int i = 0; i < items.length; i++) {
				adapter.add(items[i]);
			}

		}
	}

}
