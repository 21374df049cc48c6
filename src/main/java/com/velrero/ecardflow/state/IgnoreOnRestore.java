package com.velrero.ecardflow.state;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Anotacion para los metodos de una clase que deben ser excluidos de
 * ejecutarse luego de terminar la asignacion de los parametros.</b>
 * <br>
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IgnoreOnRestore
{
}
