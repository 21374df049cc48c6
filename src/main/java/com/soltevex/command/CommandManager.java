/*
 * Runs commands on background AsyncTasks, allowing one at a time for each key built from the
 * command's class and name. While offline it queues network commands that are persistable. A
 * network run first checks connectivity; if commands are queued, it drains the queue and defers
 * the new command until every queued key has finished. Each runner registers its key in status
 * before executing and removes it in onPostExecute, which then notifies the pending container and
 * calls the command's callback. stop and stopAll remove keys early, and the registered keys also
 * decide refusals and isRunning.
 */
package com.soltevex.command;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import com.soltevex.command.Command.CommandCallback;
import com.soltevex.logger.Log;
import com.soltevex.system.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommandManager {
    private static CommandManager instance = null;
    /**
     * Maps each key to its runner from registration in run until completion or stop; while a key
     * is present, later runs with the same key are refused.
     */
    private Map<String, CommandRunner> status;
    /**
     * stopAll replaces this container rather than emptying it, which also drops any waiting empty
     * listener.
     */
    private PendingContainer pendingContainer;
    /**
     * Kept from the first getInstance call and used for the connectivity check and the offline
     * event.
     */
    private Context context;
    private static String TAG = CommandManager.class.getName();


    /**
     * Metodoi para obtener la instancia estatica de este clase
     *
     * @param context
     * @return
     */
    public static synchronized CommandManager getInstance(Context context) {
        // Lazy singleton: the context from the first call is kept, and contexts passed later are
        // ignored.
        if (instance == null)
            instance = new CommandManager(context);

        return instance;

    }

    /**
     * Constructor privado
     *
     * @param context
     */
    private CommandManager(Context context) {
        Log.d(TAG, "CommandManager -> Init");
        this.context = context;
        status = new HashMap<String, CommandRunner>();
        pendingContainer = new PendingContainer();
    }


    /**
     * Metodo que ejecuta una orden en el background
     *
     * @param command
     * @param args
     * @param <Args>
     * @param <Result>
     */
    public synchronized <Args, Result> void run(final NetCommand<Args, Result> command, final Args args) {


        // Online with a backlog, the queued commands go first and this one waits for the listener.
        // Offline, only persistable commands are kept, the rest are dropped, and the offline event
        // fires either way.
        if (SystemHelper.isOnline(context)) {
            if (pendingContainer.count() > 0) {
                pendingContainer.setPendingContainerEmptyListener(new PendingContainerEmptyListener() {
                    @Override
                    public void onEmpty() {
                        // The raw Command cast selects the other run overload; without it, this
                        // call would resolve back to the NetCommand overload.
                        run((Command) command, args);
                    }
                });
                // Example: A and B are queued offline, then C is run online. The listener is set,
                // A and B are dispatched with their keys still listed, and C starts only when the
                // last of them finishes.
                runPendingCommands();
            } else {
                run((Command) command, args);
            }
        } else {

            if (command.isPersistable())
                pendingContainer.add(new Pair<NetCommand, Object>(command, args));

            SystemHelper.triggerEvent(context, "EVENT_OFF_LINE");
        }
    }

    private void runPendingCommands() {
        // Each entry is removed before it runs, so an exception from one is logged and the loop
        // moves on instead of retrying it.
        while (pendingContainer.count() > 0) {
            try {
                Pair<NetCommand, Object> commandArgs = pendingContainer.get();
                Log.d(TAG, "Run pending command ->" + commandArgs.first.getClass().getCanonicalName());
                run((Command) commandArgs.first, commandArgs.second);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }
    }


    /**
     * Metodo que ejecuta una orden en el background
     *
     * @param command
     * @param args
     * @param <Args>
     * @param <Result>
     */
    public synchronized <Args, Result> void run(Command<Args, Result> command, Args args) {
        assert command != null;

        Log.d(TAG, "run -> Init");

        CommandRunner<Args, Result> commandRunner = new CommandRunner<Args, Result>(command, args);

        // Key example: class com.example.SyncCommand named "sync" gives
        // "com.example.SyncCommand_sync". A null name gives a "_null" suffix, so unnamed instances
        // of one class share a key.
        String key = command.getClass().getCanonicalName() + "_" + command.getName();

        synchronized (status) {
            // A second run with a registered key is dropped, not queued, and its callback is never
            // called.
            if (!status.containsKey(key)) {
                Log.d(TAG, "Registering ->" + key);
                status.put(key, commandRunner);
                Log.d(TAG, "Run ->" + key);
                // Registering before execute means a run on the same key that arrives before this
                // task finishes is refused.
                commandRunner.execute();
            } else {
                Log.d(TAG, "Command es running");
            }
        }

        Log.d(TAG, "run -> End");
    }


    /**
     * Metodo que permite detener la ejecucion de todas las tareas ya sea en el paralelo o en cola
     */
    public void stopAll() {
        synchronized (status) {
            // Non-cancelable runners keep running but are still cleared from the map below, so
            // isRunning stops reporting them. When they complete they remove an absent key and
            // still call their callback.
            for (String key : status.keySet()) {
                Log.d(TAG, "Stopping :" + key);

                if (status.get(key).command.isCancelable()) {
                    // cancel(true) allows the worker thread to be interrupted; unlike stop, this
                    // method also calls onCancel on the callback.
                    status.get(key).cancel(true);

                    if (status.get(key).command.getCommandCallback() != null)
                        status.get(key).command.getCommandCallback().onCancel();

                } else {
                    Log.d(TAG, "Command " + key + " is not cancelable.");
                }
            }

            status.clear();
            // Drops the queue too, with the keys of the queued runners just cancelled.
            pendingContainer = new PendingContainer();
        }

    }

    /**
     * Metodo que permite detener la ejecucion de una tarea
     *
     * @param cmd
     */
    public void stop(Class<? extends Command> cmd) {
        assert cmd != null;

        synchronized (status) {
            // Iterates over a copy because entries are removed inside the loop; removing while
            // iterating the live HashMap key set would break the iteration.
            for (String key : new ArrayList<String>(status.keySet())) {
                // The trailing "_" keeps the prefix exact: stopping com.a.Foo matches
                // "com.a.Foo_x" but not "com.a.FooBar_x".
                if (key.startsWith(cmd.getCanonicalName() + "_") && !status.get(key).isCancelled()) {
                    status.get(key).cancel(true);
                    status.remove(key);
                    // Reports the key as finished so a deferred command waiting on the queue can
                    // still start; no callback is called here.
                    pendingContainer.notifyPendingCommandExecuted(key);
                }

            }
        }
    }

    /**
     * Devuelve si el comand esta corriendo sin terminar
     *
     * @param cmd
     * @return
     */
    public boolean isRunning(Class<? extends Command> cmd) {
        assert cmd != null;

        synchronized (status) {
            // Matches any registered key of this class, whatever its name.
            for (String key : status.keySet())
                if (key.startsWith(cmd.getCanonicalName() + "_"))
                    return true;
        }
        return false;
    }

    /**
     * Implementacion del manejador de las tareas en el background
     *
     * @param <Args>
     * @param <Result>
     */
    private class CommandRunner<Args, Result> extends AsyncTask<String, String, String> {
        private Command<Args, Result> command;
        private Result result;
        private Args args;
        /**
         * Set only when execute throws, so a command that returns null still counts as a success.
         */
        private boolean fail = false;

        /**
         * Constructor donde se debe especificar el command a ejecutar y los argumentos para ser
         * recibidas como parametros
         *
         * @param command
         * @param args
         */
        public CommandRunner(Command<Args, Result> command, Args args) {
            assert command != null;

            this.command = command;
            this.args = args;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.d(TAG, "Executing ->" + command.getClass().getCanonicalName());
                // Any exception is caught and logged, so a failure reaches the caller only through
                // onFailure.
                result = command.execute(args);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
                this.fail = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only a runner that was not cancelled unregisters itself here; stop and stopAll
            // remove cancelled ones.
            if (!isCancelled()) {
                // Rebuilt the same way as in run, so it matches the registered key as long as
                // getName returns the same value.
                String key = command.getClass().getCanonicalName() + "_" + command.getName();
                Log.d(TAG, "Un-registering ->" + key);

                status.remove(key);
                // Every completed key is reported, whether it was queued or not; keys that are not
                // in the pending list leave that list unchanged.
                pendingContainer.notifyPendingCommandExecuted(key);

                CommandCallback commandCallback = command.getCommandCallback();


                // With no callback set, the result is discarded.
                if (fail && commandCallback != null) {
                    command.getCommandCallback().onFailure();
                } else if (!fail && commandCallback != null) {
                    command.getCommandCallback().onSuccess(this.result);
                }

            } else {
                Log.d(TAG, "Task Cancelling");
            }


        }
    }

    /**
     * Holds commands queued while offline in FIFO order, plus the keys of queued commands that
     * have not yet finished. When that key list empties, the one-shot listener runs and is
     * cleared.
     */
    private static class PendingContainer {
        LinkedList<Pair<NetCommand, Object>> pendingCommand = new LinkedList<Pair<NetCommand, Object>>();
        private PendingContainerEmptyListener pendingContainerEmptyListener;
        /**
         * get does not remove from this list; only notifyPendingCommandExecuted does, so a key
         * stays listed until its run completes or is stopped.
         */
        List<String> commandNames = new ArrayList<String>();

        public PendingContainer() {

        }

        public void setPendingContainerEmptyListener(PendingContainerEmptyListener pendingContainerEmptyListener) {
            this.pendingContainerEmptyListener = pendingContainerEmptyListener;
        }

        public void add(Pair<NetCommand, Object> commandArgs) {
            pendingCommand.add(commandArgs);
            String key = commandArgs.first.getClass().getCanonicalName() + "_" + commandArgs.first.getName();
            // A key queued twice runs once, the second run being refused, so it is kept once.
            if (!commandNames.contains(key))
                commandNames.add(key);
            Log.d(TAG, "Saving pending command :" + key);
        }

        public int count() {
            return pendingCommand.size();
        }

        public Pair<NetCommand, Object> get() {
            return pendingCommand.removeFirst();
        }

        public void notifyPendingCommandExecuted(String commandKey) {
            commandNames.remove(commandKey);

            // Clearing the listener after it fires keeps later completions from running the
            // deferred command a second time.
            if (commandNames.size() == 0 && pendingContainerEmptyListener != null) {
                pendingContainerEmptyListener.onEmpty();
                pendingContainerEmptyListener = null;
            }
        }
    }

    private interface PendingContainerEmptyListener {
        void onEmpty();
    }
}
