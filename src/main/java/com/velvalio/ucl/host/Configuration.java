package com.velvalio.ucl.host;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvalio.ucl.api.BooleanParameter;
import com.velvalio.ucl.api.BrowserParameter;
import com.velvalio.ucl.api.ConfigurationBase;
import com.velvalio.ucl.api.VelvalioAdapter;
import com.velvalio.ucl.api.GalleryParameter;
import com.velvalio.ucl.api.Parameter;
import com.velvalio.ucl.api.PluginResource;
import com.velvalio.ucl.api.SpinnerParameter;
import com.velvalio.ucl.api.TextParameter;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

public class Configuration extends ConfigurationBase {
	private static final long serialVersionUID = 1L;
	private static final int TYPE_MASK = 0x000F;
	public static final long ID_MASK = 0x0000FFFF;
	protected static final int TYPE_UNDEFINED = 0;
	protected static final int TYPE_CONTROLSET = 1;
	public static final int TYPE_KEY = 2;
	public static final int TYPE_TARGET = 3;
	public static final int TYPE_COMMANDS = 4;
	public static final int TYPE_OPTIONS = 5;
	protected static final int TYPE_TASK = 6;
	protected static final int TYPE_PLUGIN_RESOURCE = 7;
	protected static final int TYPE_LAYOUT = 8;

	private String description;
	private int type;
	private Bitmap icon;
	private OnSave saveCallback;
	private Context ctx;
	protected LinearLayout editForm;

	public Configuration(int aType, Context aCtx) {
		this(aType, aCtx, -1, false);
	}

	public Configuration(int aType, Context aCtx, long aId,
			boolean autoAddUnknownForms) {
		super();

		ctx = aCtx;
		this.setDescription("");
		this.setId(-1);
		type = aType;
		editForm = null;

		if (aId >= 0) {
			loadOrCreateParameters(aId, autoAddUnknownForms);
		}
	}

	public void setDescription(String aDescription) {
		description = aDescription;
	}

	public String getDescription() {
		return description;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap aIcon) {
		icon = aIcon;
	}

	public int getType() {
		return type;
	}

	public Context getContext() {
		return ctx;
	}

	/**
	 * Adds (or updates) the parameter paramName with the provided Parameter
	 * 
	 * @param paramName
	 *            name of the parameter
	 * @param p
	 *            instance of Parameter
	 */
	public void defineParameter(String paramName, Parameter p) {
		put(paramName, p);
	}

	/**
	 * Resets the description and id and sets every parameter back to its
	 * default value.
	 */
	public void clearValues() {
		setDescription("");
		this.setId(-1);
		editForm = null;

		Iterator<String> i = keySet().iterator();
		while (i.hasNext()) {
			String param = i.next();
			VelvalioActivity.debug("CLEARING VALUES - " + param + ": "
					+ this.get(param));
			get(param).resetToDefaultValue();
		}
	}

	/**
	 * Make the current list of parameters equal to the list of parameters of
	 * conf. This process keeps the current values. If the configuration has no
	 * id yet, the parameters of conf are simply added.
	 * 
	 * @param conf
	 *            map of parameters from which the structure is copied
	 */
	public void applyStructure(ConfigurationBase conf) {
		if (getId() < 1 && conf != null) {
			this.putAll(conf);
		} else {
			Configuration bkp = (Configuration) this.clone();
			super.clear();
			this.putAll(conf);

			Iterator<String> i = bkp.keySet().iterator();
			while (i.hasNext()) {
				String param = i.next();
				if (containsKey(param)) {
					setValue(param, bkp.get(param).getStringValue());
				} else {
					put(param, bkp.get(param));
				}
			}
		}
	}

	protected void updateEditForm(Context ctx) {
		if (null == editForm) {
			getEditForm(ctx);
		} else {
			editForm.removeAllViews();
			Iterator<String> i = keySet().iterator();
			while (i.hasNext()) {
				String param = i.next();
				if (!get(param).isHidden() && !param.matches("^__.*")) {
					editForm.addView(get(param).getAndroidField(ctx, param));
				}
			}
		}
	}

	/**
	 * Returns a layout with the parameters defined. This method should be
	 * overwritten to indicate specific view and actions for each parameter,
	 * though the default behavior is set to work properly
	 * 
	 * @param ctx
	 *            android's context
	 * @return the formatted edit form (ie layout)
	 */
	public View getEditForm(Context ctx) {
		editForm = new LinearLayout(ctx);
		editForm.setOrientation(LinearLayout.VERTICAL);
		editForm.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		editForm.setBackgroundColor(Color.argb(0xff, 0xe3, 0xe3, 0xe3));
		editForm.setPadding(5, 0, 5, 0);

		Iterator<String> i = keySet().iterator();
		while (i.hasNext()) {
			String param = i.next();
			if (!get(param).isHidden() && !param.matches("^__.*")) {
				editForm.addView(get(param).getAndroidField(ctx, param));
			}
		}

		return editForm;
	}

	/**
	 * Copies the values of the edit form's fields into the parameters
	 */
	protected void readForm() {
		if (null != editForm && editForm.getChildCount() > 0) {
			Iterator<String> i = keySet().iterator();
			while (i.hasNext()) {
				String param = i.next();
				if (editForm.findViewWithTag(param) != null) {
					get(param).setValue(editForm.findViewWithTag(param));
				}
			}
		}
	}

	/**
	 * Reads the edit form and checks the values of the parameters. It returns
	 * the first parameter with invalid value.
	 * 
	 * @return the first invalid parameter or null
	 */
	public String checkForm() {
		readForm();

		String invalidKey = null;
		Iterator<String> i = keySet().iterator();
		while (i.hasNext()) {
			String current = i.next();
			if (!get(current).isValid()) {
				invalidKey = current;
				break;
			}
		}

		return invalidKey;
	}

	/**
	 * Saves the current configuration to the persistent storage at the root
	 * level with respect to the hierarchy
	 * 
	 * @throws Exception
	 * @return true if the target was saved properly
	 */
	public boolean save() throws Exception {
		return saveAsChild(-1);
	}

	/**
	 * Saves the current configuration to the persistent storage.
	 * 
	 * @param parentId
	 *            the id of the parent. It is only stored if greater than zero
	 * @throws Exception
	 * @return true if the target was saved properly
	 */
	public boolean saveAsChild(long parentId) throws Exception {
		long recordsModified = 0;

		if (null != saveCallback) {
			saveCallback.beforeSaving();
		}

		VelvalioDb db = new VelvalioDb(getContext());
		ContentValues cv = new ContentValues();

		readForm();
		lastMinuteDataModifications();

		if (getId() >= 0) {
			cv.clear();
			cv.put("description", getDescription());
			if (parentId > 0) {
				cv.put("parent", parentId);
			}

			if (null != icon) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageInByte = stream.toByteArray();
				cv.put("icon", imageInByte);
			}
			db.update("configuration", cv, "_id=" + getId(), null);

			Iterator<String> i = keySet().iterator();
			while (i.hasNext()) {
				String param = i.next();
				if (null == getValue(param)) {
					recordsModified++;
					continue;
				}
				cv.clear();
				cv.put("value", get(param).getStringValue());
				String where = "configuration_id=" + getId() + " AND "
						+ "name" + "=?";
				int success = db.update("parameter", cv, where,
						new String[] { param });
				if (success > 0) {
					recordsModified++;
				} else {
					cv.put("configuration_id", getId());
					cv.put("name", param);
					cv.put("type", get(param).getType());
					if (db.insert("parameter", cv) >= 0)
						recordsModified++;
				}
			}
			db.close();
			if (null != saveCallback) {
				saveCallback.afterSaving();
			}

			return recordsModified == size();
		} else {
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
					db.getWritableDatabase(), "parameter");
			final int configId = ih.getColumnIndex("configuration_id");
			final int name = ih.getColumnIndex("name");
			final int value = ih.getColumnIndex("value");
			final int type = ih.getColumnIndex("type");

			cv.put("description", getDescription());
			cv.put("type", getType());

			if (null != icon) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageInByte = stream.toByteArray();
				cv.put("icon", imageInByte);
			}

			if (parentId > 0) {
				cv.put("parent", parentId);
			}
			setId(db.insert("configuration", cv));

			if (getId() >= 0) {
				Iterator<String> i = keySet().iterator();
				while (i.hasNext()) {
					String key = i.next();
					if (null == get(key).getStringValue()) {
						// parameters without a value are not stored
						continue;
					}
					ih.prepareForInsert();
					ih.bind(configId, getId());
					ih.bind(name, key);
					ih.bind(value, get(key).getStringValue());
					ih.bind(type, get(key).getType());
					ih.execute();
				}
				ih.close();
				db.close();

				if (null != saveCallback) {
					saveCallback.afterSaving();
				}

				return true;
			} else {
				ih.close();
				db.close();
				return false;
			}
		}
	}

	/**
	 * Loads the configuration with the given id. Stored parameters that are
	 * not defined in the current configuration are skipped.
	 * 
	 * @param id
	 *            the database id of the configuration to load
	 * @return <i>true</i> if the configuration was loaded properly.
	 *         <i>false</i> otherwise.
	 */
	public boolean load(long id) {
		return loadOrCreateParameters(id, false);
	}

	/**
	 * Loads the configuration with the given id. Stored parameters that are
	 * not defined in the current configuration are created when
	 * createParameter is true, and skipped otherwise.
	 * 
	 * @param id
	 *            the database id of the configuration to load
	 * @param createParameter
	 *            whether unknown stored parameters are defined
	 * @return <i>true</i> if parameters were found for the configuration.
	 *         <i>false</i> otherwise.
	 * @see #load(long)
	 */
	protected boolean loadOrCreateParameters(long id,
			boolean createParameter) {
		if (id < 0) {
			return false;
		}

		setId(id);
		VelvalioDb db = new VelvalioDb(getContext());

		Cursor c = db.query("configuration",
				new String[] { "description", "icon" }, "_id= " + id, null,
				null, null, null);
		c.moveToFirst();
		if (c.getCount() != 0) {
			setDescription(c.getString(0));
			if (null != c.getBlob(1)) {
				setIcon(BitmapFactory.decodeByteArray(c.getBlob(1), 0, c
						.getBlob(1).length));
			}
		}
		c.close();

		c = db.query("parameter", new String[] { "name", "value", "type" },
				"configuration_id= " + id, null, null, null, null);
		c.moveToFirst();
		if (c.getCount() == 0) {
			c.close();
			db.close();
			return false;
		}

		do {
			if (containsKey(c.getString(0))) {
				setValue(c.getString(0), c.getString(1));
			} else {
				if (createParameter) {
					switch (c.getInt(2)) {
					case Parameter.TYPE_TEXT:
						defineParameter(c.getString(0), new TextParameter(c
								.getString(1), false));
						break;
					case Parameter.TYPE_SPINNER:
						defineParameter(c.getString(0), new SpinnerParameter(
								false, new String[] { c.getString(1) }));
						break;
					case Parameter.TYPE_BOOLEAN:
						defineParameter(c.getString(0), new BooleanParameter(c
								.getString(1).equals("true"), false));
						break;
					case Parameter.TYPE_GALLERY:
						defineParameter(c.getString(0),
								new GalleryParameter(null, false));
						setValue(c.getString(0), c.getString(1));
						break;
					case Parameter.TYPE_BROWSER:
						defineParameter(c.getString(0),
								new BrowserParameter(null, false));
						setValue(c.getString(0), c.getString(1));
						break;
					}
				} else {
					VelvalioActivity.debug("Unalble to load parameter "
							+ c.getString(0));
				}
			}
		} while (c.moveToNext());

		c.close();
		db.close();
		return true;
	}

	/**
	 * Removes from the persistent storage the parameters associated with the
	 * same id as {@link #getId} and the configuration as well
	 * 
	 * @return true if the entry was found and removed successfully
	 */
	public boolean delete() {
		VelvalioDb db = new VelvalioDb(getContext());
		boolean deleted = delete(db, getId());
		db.close();
		return deleted;
	}

	/**
	 * Removes from the persistent storage the parameters associated with the
	 * given id and the configuration as well
	 * 
	 * @return true if the entry was found and removed successfully
	 */
	protected boolean delete(long id) {
		VelvalioDb db = new VelvalioDb(getContext());
		boolean deleted = delete(db, id);
		db.close();
		return deleted;
	}

	protected void deleteDescendants(VelvalioDb db, long id) {
		// delete all descendants of the configuration id
		Cursor children = getChildIdCursor(db, id, TYPE_UNDEFINED);
		if (children.getCount() > 0) {
			do {
				delete(db, children.getLong(children.getColumnIndex("_id")));
			} while (children.moveToNext());
		}
		children.close();
	}

	private boolean delete(VelvalioDb db, long id) {
		int deleted = 0;
		db.delete("parameter", "configuration_id=" + id, null);
		deleted += db.delete("configuration", "_id=" + id, null);

		deleteDescendants(db, id);

		return deleted > 0;
	}

	public OnSave getOnSave() {
		return saveCallback;
	}

	public void setOnSave(OnSave onSave) {
		saveCallback = onSave;
	}

	public Cursor getChildIdCursor(int type) {
		return getChildIdCursor(null, getId(), type);
	}

	private Cursor getChildIdCursor(VelvalioDb db, long parentId, int type) {
		String whereClause = "parent = " + parentId;
		boolean needToClose = false;
		if (type != TYPE_UNDEFINED) {
			String mask = "";
			if ((type & ~Configuration.TYPE_MASK) == 0) {
				mask = " & " + TYPE_MASK;
			}
			whereClause += " AND (type" + mask + ") = " + type;
		}

		if (null == db) {
			db = new VelvalioDb(getContext());
			needToClose = true;
		}
		Cursor c = db.getWritableDatabase().query("configuration",
				new String[] { "_id", "description", "type" }, whereClause,
				null, null, null, null);
		c.moveToFirst();

		if (needToClose) {
			db.close();
		}

		return c;
	}

	public VelvalioAdapter getAdapter(int layoutId, boolean includeAddOption) {
		VelvalioAdapter adapter = new VelvalioAdapter(getContext(), layoutId);

		VelvalioDb db = new VelvalioDb(getContext());
		String mask = "";
		if ((getType() & ~Configuration.TYPE_MASK) == 0) {
			mask = " & " + TYPE_MASK;
		}
		Cursor c = db.query(
				"configuration",
				new String[] { "_id", "description", "type", "icon" },
				"(type" + mask + ")= " + getType(), null, null, null, null);
		c.moveToFirst();
		if (c.getCount() > 0) {
			do {
				int additionalInfo = c.getInt(2) & ~Configuration.TYPE_MASK;
				Bitmap b = null;
				if (null != c.getBlob(3)) {

					b = BitmapFactory.decodeByteArray(c.getBlob(3), 0, c
							.getBlob(3).length);
				}

				adapter.add(c.getLong(0) | additionalInfo, c.getString(1),
						null, null, new PluginResource(getContext(), b));

			} while (c.moveToNext());
		}
		c.close();
		db.close();

		if (includeAddOption) {
			adapter.add(-1L, "Add new ...");
		}

		return adapter;
	}

	protected void lastMinuteDataModifications() {
		return;
	}

	public String getDebugInfo() {
		String debug = "Configuration ID: " + this.getId();
		debug += "\nConfiguration Description: " + this.getDescription();
		debug += "\nConfiguration Type: " + this.getType();
		Iterator<String> i = keySet().iterator();
		while (i.hasNext()) {
			String param = i.next();
			debug += "\n" + param + ": " + get(param).getStringValue();
		}

		return debug;
	}

	public String getValue(String key) {
		String value = null;
		if (containsKey(key)) {
			value = get(key).getStringValue();
		} else {
			VelvalioActivity.debug("Requesting " + key
					+ ". But couldn't be found");
		}
		return value;
	}

	public void setValue(String key, String value) {
		if (containsKey(key)) {
			get(key).setValue(value);
		}
	}

	public abstract class OnSave {
		public abstract void beforeSaving();

		public abstract void afterSaving();
	}
}
