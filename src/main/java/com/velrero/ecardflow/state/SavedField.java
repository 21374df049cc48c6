package com.velrero.ecardflow.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * <b>Anotacion para agregar a los campos de larga vida de la Activity/Fragment.</b><br>
 * <b>Si el campo tiene esta anotacion entonces el metodo {@linkplain StateBuilder#restore(Object)} lo
 * asignara con el elemento capturado en {@linkplain StateBuilder#create(Object) }</b>
 *<br><br>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SavedField
{

}
