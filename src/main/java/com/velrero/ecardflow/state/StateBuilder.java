package com.velrero.ecardflow.state;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * <b>Herramienta que facilita la captura de los datos de una clase en un Bundle.</b><br>
 * <br>
 * Permite la restauracion de los campos anotados con el {@linkplain SavedField}.
 * <p>
 * Tambien permite la creacion de los datos usados para restaurar el estado.</p><br>
 * <b>Ordenes a usar:</b><br>
 * <p>
 * 1) bind, create y restore con respecto a rotaciones del telefono.</p>
 * <br>
 * <p>
 * 2) bind y execute para restaurar un objeto.</p>
 * <br>
 */
public class StateBuilder
{
	private static String TAG = StateBuilder.class.getSimpleName();

	/**
	 * Never null after construction or bind, so create and restore can always use it.
	 */
	private Bundle bundle = null;

	public StateBuilder()
	{
		bundle = new Bundle();
	}

	/**
	 * <p>
	 * <b>Dado un bundle nuevo , es capturado por el StateBuilder para su uso.</b></p>
	 * <p>
	 * <b>Si el valor del bundle es null, ignorara el bundle anterior e instanciara
	 * un bundle vacio.</b></p>
	 * <br>
	 * Se usara en el proceso de creacion del estado o en la restauracion del mismo
	 * .<br>
	 * @param bundle nuevo parametro del Bundle a usar.
	 *
	 * @return StateBuilder para continuar el llamado de los metodos de estados.
	 */
	public StateBuilder bind(Bundle bundle)
	{
		// A null argument discards the previous bundle as well, leaving a fresh empty one.
		this.bundle = bundle == null ? new Bundle() : bundle;
		return this;
	}

	/**
	 * Dado un objeto se buscan todos los metodos ejecutables anotados con {@linkplain ExecuteOnRestore},<br>
	 * los metodos no compatibles, seran ignorados y pasaran al siguiente metodo a buscar.
	 * <br>
	 *
	 * @param toRestore objeto al cual se desea restablacer su estado, si es null no se ejecutara nada.
	 *
	 * @return StateBuilder para continuar el llamado de los metodos de estados.
	 */
	public <T> StateBuilder execute(T toRestore)
	{
		if (toRestore != null)
		{
			// Only methods declared on the runtime class itself are seen; annotated methods
			// inherited from a superclass are not run, and the call order is unspecified.
			for (Method method : toRestore.getClass().getDeclaredMethods())
			{
				if (method.isAnnotationPresent(ExecuteOnRestore.class))
				{
					// Modifiers must equal exactly PUBLIC, so a public method that is also static,
					// final or synchronized is skipped.
					if (method.getModifiers() == Modifier.PUBLIC
							&& method.getTypeParameters().length == 0)
					{
						try
						{
							// A failing method is only logged; the remaining annotated methods
							// still run.
							method.invoke(toRestore);
						}
						catch (IllegalAccessException e)
						{
							Log.d(TAG, "Fallo la invocacion de :" + method.getName(), e);
						}
						catch (InvocationTargetException e)
						{
							Log.d(TAG, "Fallo la invocacion de :" + method.getName(), e);
						}
					}
				}
			}
		}
		return this;
	}

	/**
	 * Dado un bundle y un objeto que haga referencia a los datos a restablecer , se realizara la restauracion de los campos de la
	 * clase , siempre y cuando se encuentre con el ID adecuado dentro del bundle designado y de estar habilitado el campo designado.
	 *
	 * @param toRestore objeto cuyos campos se desean restablecer.
	 *
	 * @return StateBuilder para continuar el llamado de los metodos de estados.
	 */
	public <T> StateBuilder restore(T toRestore)
	{
		SetterField<T> setterField = new SetterField<T>(toRestore);
		setterField.setValues(bundle);
		return this;
	}

	/**
	 * Dado un objeto, se podra sacar los datos de un objeto para realizar una captura de campos y un posterior guardado en el
	 * bundle designado.
	 *
	 * @param toSave objeto a buscar todos los campos validos.
	 */
	public <T> Bundle create(T toSave)
	{
		// Values are empty when toSave is null or has no SavedField fields; the bundle is then
		// returned unchanged.
		RescuerField<T> rescuerField = new RescuerField<T>(toSave);

		HashMap<String, byte[]> values = rescuerField.getValues();
		if (values.isEmpty() == false)//si contiene algo seguimos
		{
			for (String key : values.keySet())
			{
				byte[] bts = values.get(key);
				// Writes into the bound bundle and overwrites any existing entry with the same
				// key; the returned bundle is that same instance.
				bundle.putByteArray(key, bts);
			}
		}
		return bundle;
	}

	private static class RescuerField<T>
	{
		private HashMap<String, byte[]> values;

		public RescuerField(T object)
		{
			this.object = object;
			rescueFieldAndValues();
		}

		private T object;

		public HashMap<String, byte[]> getValues()
		{
			return values;
		}

		private void rescueFieldAndValues()
		{
			values = new HashMap<String, byte[]>();

			if (object != null)
			{
				for (Field field : object.getClass().getDeclaredFields())
				{
					if (field.isAnnotationPresent(SavedField.class))
					{
						field.setAccessible(true);
						try
						{
							Object value = field.get(object);

							// Key is the canonical class name plus the field name, e.g.
							// "com.x.CardFragment.items". SetterField builds the identical key, so
							// both must change together.
							String key = object.getClass().getCanonicalName() + "." + field
									.getName();

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							ObjectOutputStream oos = new ObjectOutputStream(baos);
							// The value must be Serializable, otherwise the IOException is logged
							// and the field is left out of the bundle. A null value is written and
							// restores as null.
							oos.writeObject(value);
							oos.close();
							values.put(key, baos.toByteArray());
						}
						catch (IllegalAccessException e)
						{
							Log.d(TAG, field.getName() + " No se pudo rescatar");
						}
						catch (IOException e)
						{
							Log.d(TAG, "No se pudo guardar ", e);
						}
						// Access is turned back off for every field, whether or not saving
						// succeeded.
						field.setAccessible(false);
					}
				}
			}
		}

	}

	private static class SetterField<T>
	{
		private HashMap<String, Object> values;

		public SetterField(T object)
		{
			this.object = object;
		}

		private T object;

		public void setValues(Bundle bundle)
		{
			if (bundle != null)
			{
				for (Field field : object.getClass().getDeclaredFields())
				{
					Log.d(TAG, "Field to inspect:" + field.getName());
					if (field.isAnnotationPresent(SavedField.class))
					{
						Log.d(TAG, "Field " + field.getName() + " will be saved");
						field.setAccessible(true);
						String key = object.getClass().getCanonicalName() + "." + field.getName();
						// A missing key leaves the field with its current value.
						if (bundle.containsKey(key))
						{
							byte[] data = bundle.getByteArray(key);
							ByteArrayInputStream bais = new ByteArrayInputStream(data);

							try
							{
								ObjectInputStream ois = new ObjectInputStream(bais);
								Object value = ois.readObject();
								// A stored type that no longer fits the field raises
								// IllegalArgumentException, which the generic catch logs; the
								// field keeps its old value.
								field.set(object, value);
							}
							catch (IllegalAccessException e)
							{
								Log.d(TAG, field.getName() + " No se pudo asignar");
							}
							catch (Exception e)
							{
								Log.d(TAG, e.getMessage());
							}
						}
						field.setAccessible(false);
					}
				}
			}
		}
	}
}
