/*
 * Base for commands run by the manager: it keeps a name that subclasses set and stores one result
 * callback, and it reports every command as cancelable unless a subclass overrides that.
 */
package com.soltevex.command;

public abstract class AbstractCommand<Args, Result> implements Command<Args, Result> {
    protected String name;
    private CommandCallback<Result> commandCallback;

    @Override
    public Boolean isCancelable() {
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
}
