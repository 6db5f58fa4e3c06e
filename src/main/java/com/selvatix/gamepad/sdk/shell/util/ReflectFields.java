/*
 * Sets a field by name through reflection, trying the object's own class first and then each
 * superclass.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.lang.reflect.Field;

/**
 * 反射工具类，沿类继承链查找字段并设置值
 */
public class ReflectFields {

	public static void setFieldValue(final Object obj, final String fieldName, final Object fieldValue) {
		if(obj == null)
			return;
		
		if(fieldName == null)
			return;
		
		Class<?> clazz = obj.getClass();			
		// The first class where setting succeeds wins, so a subclass field hides a same-named
		// parent field; if none succeeds, nothing happens.
		while (clazz != null) {	
			try{				
				Field declaredField = clazz.getDeclaredField(fieldName);
				declaredField.setAccessible(true);
				declaredField.set(obj, fieldValue);
				return;
			}catch(SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e){
			}finally{
				clazz = clazz.getSuperclass();
			}
		}
	}
}
