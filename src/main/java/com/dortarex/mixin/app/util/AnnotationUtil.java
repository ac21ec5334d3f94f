/*
 * Gives access to the generated subclasses whose names end in an underscore, either by looking up
 * a class by name or by directly building one of four fragment types.
 */
package com.dortarex.mixin.app.util;

import com.dortarex.mixin.app.ui.contact.ContactFragment;
import com.dortarex.mixin.app.ui.contact.ContactFragment_;
import com.dortarex.mixin.app.ui.message.ChatFragment;
import com.dortarex.mixin.app.ui.message.ChatFragment_;
import com.dortarex.mixin.app.ui.safe.SafeFragment;
import com.dortarex.mixin.app.ui.safe.SafeFragment_;
import com.dortarex.mixin.clound.ui.CloudFragment;
import com.dortarex.mixin.clound.ui.CloudFragment_;

public class AnnotationUtil{  
	// Resolves the generated AndroidAnnotations subclass (name suffixed with "_")
	public static Class<?> get(Class<?> valueType) {  
		// A null type returns null instead of failing.
		if(valueType == null)
			return null;
		String rn = valueType.getCanonicalName();
		// A name already ending in "_" is returned unchanged. For "a.b.Foo", Class.forName looks
		// up "a.b.Foo_".
		if(!rn.endsWith("_")){ 
			rn += "_";
			try{ 
				valueType = Class.forName(rn);    
			} catch (ClassNotFoundException e) {
				// A missing generated class becomes an unchecked exception.
				throw new RuntimeException("Cannot find class for"+rn, e);
			} 
		} 
		return valueType;
	}


	/**
	 * Each factory returns the generated subclass typed as its base fragment.
	 */
	public static ChatFragment getChatFragment() {
		ChatFragment fragment = new ChatFragment_();
		return fragment;
	}

	public static ContactFragment getContactFragment() {
		ContactFragment fragment = new ContactFragment_();
		return fragment;
	}

	public static SafeFragment getSafeFragment() {
		SafeFragment fragment = new SafeFragment_();
		return fragment;
	}

	public static CloudFragment getCloundFragment() {
		CloudFragment fragment = new CloudFragment_();
		return fragment;
	}
}
