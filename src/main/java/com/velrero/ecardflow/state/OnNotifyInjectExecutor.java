package com.velrero.ecardflow.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Indica por nombre el executor a usar al momento de llamar a los metodos marcados
 * con {@linkplain ExecuteOnRestore}.</b>
 * <br>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OnNotifyInjectExecutor
{
	/**
	 * Lookup name of the executor; the executor is picked by this string, not by type.
	 */
	String name();
}
