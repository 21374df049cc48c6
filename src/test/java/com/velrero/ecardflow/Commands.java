/*
 * Runs a command the way the app does, through the shared CommandManager, then blocks the test
 * until the command's callback reports. The result is handed back, and a failure or cancel becomes
 * an AssertionError.
 */
package com.velrero.ecardflow;

import com.soltevex.command.Command;
import com.soltevex.command.CommandManager;
import com.soltevex.command.NetCommand;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a command as the app does, through CommandManager in the background, and waits for its
 * callback.
 */
public class Commands {

    /** The command's result; fails when the command reports a failure or a cancel. */
    @SuppressWarnings("unchecked")
    public static <A, R> R run(Command<A, R> command, A args) {
        // A success is wrapped in a one-element array, so a null result still counts as finished
        // and cannot be mistaken for the strings set on failure or cancel.
        AtomicReference<Object> outcome = new AtomicReference<>();
        command.setCommandCallback(new Command.CommandCallback<R>() {
            public void onSuccess(R result) { outcome.set(new Object[]{result}); }
            public void onFailure() { outcome.set("failure"); }
            public void onCancel() { outcome.set("cancel"); }
        });
        CommandManager manager = CommandManager.getInstance(Application.getInstance());
        // The cast picks the manager's NetCommand overload, which the static type Command would
        // otherwise hide.
        if (command instanceof NetCommand)
            manager.run((NetCommand<A, R>) command, args);
        else
            manager.run(command, args);
        Host.waitFor(() -> outcome.get() != null);
        // The message names the command and says whether it failed or was cancelled.
        if (!(outcome.get() instanceof Object[]))
            throw new AssertionError(command.getName() + ": " + outcome.get());
        return (R) ((Object[]) outcome.get())[0];
    }
}
