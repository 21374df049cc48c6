package com.soltevex.command;

/**
 * Interface que implementan las ordenes o comandos que estaran siendo ejecutados que se van a ejecutar
 * usando una conexion a internet.
 *
 */
public abstract class NetCommand<Args, Result> implements Command<Args, Result> {
    protected String name;
    private CommandCallback<Result> commandCallback;
    /**
     * Defaults to false, so while offline CommandManager drops the command instead of queueing it
     * for the next online run.
     */
    private boolean persistable = false;

    @Override
    public Boolean isCancelable() {
        // Always true, so stopAll cancels every NetCommand.
        return true;
    }

    @Override
    public void setCommandCallback(CommandCallback<Result> commandCallback) {
        this.commandCallback = commandCallback;
    }

    @Override
    public CommandCallback<Result> getCommandCallback() {
        return this.commandCallback;
    }

    public String getName() {
        return name;
    }

    public boolean isPersistable() {
        return persistable;
    }

    /**
     * Metodo que permite persistir la ejecucion de un comando si la red no esta disponible.
     * @param persistable
     */
    public void setPersistable(boolean persistable) {
        this.persistable = persistable;
    }
}
