package com.velrero.ecardflow.command;

import android.os.Bundle;

import com.soltevex.command.NetCommand;
import com.velrero.ecardflow.cloud.ParseModelHelper;

public class InitializerCommand extends NetCommand<Bundle, Boolean> {
    private final static String TAG = InitializerCommand.class.getName();

    public InitializerCommand() {
        name = "InitializerCommand";
    }

    @Override
    public Boolean execute(Bundle args) {
        String userLogged = args.getString("USER");

        // Check whether the user already has a card stored in the cloud.
        return ParseModelHelper.haveCardInCloud(userLogged);

    }
}
