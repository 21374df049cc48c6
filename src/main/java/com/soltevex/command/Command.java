package com.soltevex.command;

import java.io.Serializable;

/**
 * Interface que implementan las ordenes o comandos que estaran siendo ejecutados
 * en el CommandManager
 *
 */
public interface Command<Args, Result> extends Serializable {

	/**
	 * Receives a command's outcome from CommandManager; onFailure carries no exception, which is
	 * only logged.
	 */
	interface CommandCallback<Result> {
		void onSuccess(Result result);

		void onFailure();

		void onCancel();
	}

	public String getName();

	public Result execute(Args args);

	public Boolean isCancelable();

	public void setCommandCallback(CommandCallback<Result> commandCallback);

	public CommandCallback<Result> getCommandCallback();
}
