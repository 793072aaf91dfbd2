/*
 * TextWatcher with all three callbacks left empty, so an anonymous subclass can react to one text
 * change event without stubbing the other two.
 */
package pl.meltatix.fingerscanner.listeners;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextChangedListenerAdapter implements TextWatcher {

	/**
	 * Empty bodies, so subclasses override only the callback they need.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void afterTextChanged(Editable s) {}
}
