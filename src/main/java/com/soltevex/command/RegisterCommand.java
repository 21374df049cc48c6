package com.soltevex.command;

import android.content.Context;

import com.soltevex.logger.Log;
import com.soltevex.push.PushManager;

/**
 * Implementacion de un command que permie crear una clase para registrarse en el servicio de
 * registro de devices.
 */
public abstract class RegisterCommand extends NetCommand<String[], String> {
    protected Context context;
    private static final String TAG = RegisterCommand.class.getName();


    /**
     * Constructor del command de registro; queda marcado como persistible
     *
     * @param context
     */
    public RegisterCommand(Context context) {
        // Fixed name, so two instances of one subclass share a CommandManager key and cannot run
        // at once.
        name="RegisterCommand";
        this.context = context;
        // Persistable, so a registration made offline is queued and run once online.
        setPersistable(true);
    }

    /**
     * El argumento esperado es un arreglo de String;
     * - el primer elemento se entrega a doAfterRegisterCheck junto con el id de registro
     *
     * @param args
     * @return el id de identificacion del dispositivo utilizado para el push de notificaciones.
     */
    @Override
    public String execute(String[] args) {
        Log.d(TAG, "Call -> execute()");

        String regId = null;

        // With no context, regId stays null and doAfterRegisterCheck still runs with a null second
        // element.
        if (this.context != null) {
            PushManager pushManager = PushManager.getInstance(context);
            regId = pushManager.register();

            Log.d(TAG, "The register id :" + regId);
        }

        // args needs at least one element; a null or empty array throws, which CommandManager
        // reports as onFailure.
        doAfterRegisterCheck(new String[]{args[0], regId});


        return regId;
    }

    /**
     * Metodo que se ejecuta despues de obtener el id de registro del dispositivo.
     *
     * @param args El primer elemento es el primer argumento recibido en execute y el segundo el id
     *             de registro generado por el servicio de push
     */
    protected abstract void doAfterRegisterCheck(String[] args);


}
