package com.velrero.ecardflow.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Anotacion para agregar a los metodos públicos de una clase que deben ser
 * invocados luego de terminar la asignación de los atributos marcados con
 * {@linkplain SavedField}.</b>
 * <br>
 * <p>
 * Estos metodos NO deben tener parametros.
 * <br><br>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ExecuteOnRestore
{
}
