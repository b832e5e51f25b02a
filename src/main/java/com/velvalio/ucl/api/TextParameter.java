package com.velvalio.ucl.api;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Represents either a text or password parameter
 */
public class TextParameter extends Parameter {
	SecretKey key;
	String value;
	String defaultValue;
	int type;

	/**
	 * Initializes the encryptor and text or password parameter indicator
	 * 
	 * @param defaultValue
	 *            the default value
	 * @param mandatory
	 *            true if required, false otherwise.
	 * @param inputType
	 *            InputType.TYPE_CLASS_TEXT for text value and
	 *            InputType.TYPE_TEXT_VARIATION_PASSWORD for password parameter
	 */
	public TextParameter(String defaultValue, boolean mandatory, int inputType) {
		super(TYPE_TEXT, mandatory);
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		value = this.defaultValue;
		type = inputType;

		try {
			// Get the UTF8 bytes
			byte[] bytes = "Type.TYPE".getBytes("UTF8");

			// The key spec is built from the bytes of the string
			DESKeySpec spec = new DESKeySpec(bytes);

			// The SecretKeyFactory turns the key spec into a DES key
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

			// Generate the secret key
			key = factory.generateSecret(spec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initializes the text parameter indicator. Automatically sets the
	 * <b>type</b> to <b>InputType.TYPE_CLASS_TEXT</b>
	 * 
	 * @param defaultValue
	 *            the default value for the parameter.
	 * @param mandatory
	 *            true if required, false otherwise.
	 * 
	 * @see #TextParameter(String, boolean, int)
	 */
	public TextParameter(String defaultValue, boolean mandatory) {
		this(defaultValue, mandatory, InputType.TYPE_CLASS_TEXT);
	}

	@Override
	public String getStringValue() {
		return value;
	}

	public String getDecryptedValue() {
		return decrypt(value);
	}

	/**
	 * Returns the default value of the parameter
	 */
	@Override
	protected String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets newValue as the value of the parameter
	 */
	@Override
	public void setValue(String newValue) {
		value = newValue;
	}

	@Override
	public View getAndroidField(Context context, String id) {
		LinearLayout layout = (LinearLayout) super.getAndroidField(context, id);

		final EditText ed = new EditText(context);
		ed.setInputType(type);
		ed.setTag(id);
		ed.setText(value);

		if (type == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			ed.setTransformationMethod(new PasswordTransformationMethod());
			// A value that does not decrypt is still plain text: the default, or what was typed
			String plain = decrypt(value);
			ed.setText(plain != null ? plain : value);
		}

		ed.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setValue(ed.getText().toString());
			}
		});
		layout.addView(ed);

		return layout;
	}

	@Override
	public void setValue(View v) {
		setValue(((EditText) v).getText().toString());
		if (type == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			value = encrypt(value);
		}
	}

	@Override
	protected String getInvalidValue() {
		return "";
	}

	public boolean isEncrypted() {
		return type == InputType.TYPE_TEXT_VARIATION_PASSWORD;
	}

	private String encrypt(String word) {
		String base64String = null;
		try {
			// encrypt the password
			if (null != word && !"".equals(word)) {
				// Get the UTF8 plaintext bytes
				byte[] bytes = word.getBytes("UTF8");

				// Cipher does the work
				Cipher cipher = Cipher.getInstance("DES");

				// Do the encryption and generate
				// the cipher text
				cipher.init(Cipher.ENCRYPT_MODE, key);

				// Encode the bytes using into the string
				base64String = String.valueOf(Base64.encode(cipher
						.doFinal(bytes)));
			} else {
				base64String = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return base64String;

	}

	private String decrypt(String word) {
		String plainText = null;
		byte[] plainBytes = null;
		try {
			if (null != word && !"".equals(word)) {
				// Get the encrypted bytes from the base64 string
				byte[] encryptedWithoutB64 = Base64
						.decode(word.toCharArray());

				// Cipher does the work
				Cipher cipher = Cipher.getInstance("DES");

				// Do the decryption and get the original bytes
				cipher.init(Cipher.DECRYPT_MODE, key);
				plainBytes = cipher.doFinal(encryptedWithoutB64);
			} else {
				plainText = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Read back the original string
		if (null != plainBytes) {
			plainText = new String(plainBytes);
		}

		return plainText;
	}
}
